// Stand-in for the AMap search SDK SuggestionCity (outside code, not available here)
package com.amap.api.services.core;

/** A city where the keyword has matches, suggested when the searched city has none. */
public class SuggestionCity {
    private final String cityName;
    private final int suggestionNum;

    public SuggestionCity(String cityName, int suggestionNum) {
        this.cityName = cityName;
        this.suggestionNum = suggestionNum;
    }

    public String getCityName() { return cityName; }
    public int getSuggestionNum() { return suggestionNum; }
}

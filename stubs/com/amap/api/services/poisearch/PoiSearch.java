// Stand-in for the AMap search SDK PoiSearch (outside code, not available here)
package com.amap.api.services.poisearch;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.amap.api.services.core.AMapException;
import com.amap.api.services.core.LatLonPoint;
import com.amap.api.services.core.LocalPlaces;
import com.amap.api.services.core.PoiItem;
import com.amap.api.services.core.SuggestionCity;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Keyword place search answered from the local place data (see LocalPlaces) on a worker thread.
 * It always calls back on the main thread with rCode 1000; when the city has no match, the result
 * lists the cities that do as suggestions.
 */
public class PoiSearch {
    private final Context context;
    private final Query query;
    private final Handler main = new Handler(Looper.getMainLooper());
    private OnPoiSearchListener listener;

    public PoiSearch(Context context, Query query) throws AMapException {
        if (context == null || query == null) throw new AMapException("invalid parameter");
        this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        this.query = query;
    }

    public void setOnPoiSearchListener(OnPoiSearchListener listener) {
        this.listener = listener;
    }

    public void searchPOIAsyn() {
        new Thread(new Runnable() {
            public void run() {
                List<LocalPlaces.Place> found = LocalPlaces.search(context, query.keyword, query.city);
                ArrayList<PoiItem> page = new ArrayList<PoiItem>();
                int from = Math.max(0, query.pageNum) * query.pageSize;
                for (int i = from; i < found.size() && page.size() < query.pageSize; i++) {
                    LocalPlaces.Place p = found.get(i);
                    page.add(new PoiItem(p.name, p.address, p.city, p.district, p.adcode, new LatLonPoint(p.lat, p.lng)));
                }
                List<SuggestionCity> suggestions = new ArrayList<SuggestionCity>();
                if (found.isEmpty()) {
                    Map<String, Integer> counts = new LinkedHashMap<String, Integer>();
                    for (LocalPlaces.Place p : LocalPlaces.searchAnywhere(context, query.keyword)) {
                        Integer c = counts.get(p.city);
                        counts.put(p.city, c == null ? 1 : c + 1);
                    }
                    for (Map.Entry<String, Integer> e : counts.entrySet()) {
                        suggestions.add(new SuggestionCity(e.getKey(), e.getValue()));
                    }
                }
                final PoiResult result = new PoiResult(query, page, suggestions);
                main.post(new Runnable() {
                    public void run() {
                        if (listener != null) listener.onPoiSearched(result, 1000);
                    }
                });
            }
        }).start();
    }

    public static class Query {
        final String keyword;
        final String category;
        final String city;
        int pageSize = 20;
        int pageNum;

        public Query(String keyword, String category, String city) {
            this.keyword = keyword;
            this.category = category;
            this.city = city;
        }

        public void setPageSize(int pageSize) {
            this.pageSize = Math.max(1, pageSize);
        }

        public void setPageNum(int pageNum) {
            this.pageNum = pageNum;
        }

        public String getQueryString() { return keyword; }
        public String getCategory() { return category; }
        public String getCity() { return city; }
    }

    public interface OnPoiSearchListener {
        void onPoiSearched(PoiResult result, int rCode);

        void onPoiItemSearched(PoiItem item, int rCode);
    }
}

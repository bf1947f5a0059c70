package common;

/** Intent extras and values shared between screens. */
public class Constants {
    /** Int extra of DeviceManagerActivity: where its settings list should be scrolled to on opening. */
    public static final String EXTRA_SCROLL_POSITION = "scroll_position";
    /** EXTRA_SCROLL_POSITION value: scroll to the bottom of the list. */
    public static final int SCROLL_POSITION_BOTTOM = 1;
    /** How long after opening the scroll waits, so the list has been laid out. */
    public static final long SCROLL_DELAY_MILLIS = 300;
}

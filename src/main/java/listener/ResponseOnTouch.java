package listener;

/** Told the level a CustomSeekBar was set to when the user lets go of it. */
public interface ResponseOnTouch {
    void onTouchResponse(int value);
}

/*
 * Wraps the drag-and-drop permissions an activity gets for a DragEvent, so callers can hold and
 * release them without checking the platform version.
 */
package app.drag;

import android.app.Activity;
import android.os.Build;
import android.view.DragAndDropPermissions;
import android.view.DragEvent;

public final class DragPermissions {
    private Object handle;

    private DragPermissions(Object handle){
        this.handle = handle;
    }

    public void release(){
        if(Build.VERSION.SDK_INT>=24 && handle instanceof DragAndDropPermissions){
            ((DragAndDropPermissions) handle).release();
            // Clearing the handle makes a second release a no-op.
            handle = null;
        }
    }

    /**
     * Returns null below API level 24 or when no permissions are granted, so callers must
     * null-check.
     */
    public static DragPermissions obtain(Activity activity,DragEvent dragEvent){
        if(Build.VERSION.SDK_INT>=24){
            DragAndDropPermissions permissions = activity.requestDragAndDropPermissions(dragEvent);
            if (permissions!=null){
                return new DragPermissions(permissions);
            }
            return null;
        }else {
            return null;
        }
    }
}

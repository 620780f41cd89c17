/*
 * Reads the bitmap and resource ID held inside a BitmapDescriptor by reflection, looking for
 * declared fields named mBitmap and resourceId on the descriptor's runtime class. Both fields are
 * read once, in the constructor. A field that is absent, declared only in a superclass, or whose
 * read throws IllegalAccessException leaves its value null.
 */
package torsara.com.torsara.ui.custom_views;

import android.graphics.Bitmap;

import com.google.android.gms.maps.model.BitmapDescriptor;

import java.lang.reflect.Field;

public class BMPDescExtractor {

    Bitmap bitmap = null;
    Integer resourceId = null;

    public BMPDescExtractor(BitmapDescriptor bmpDesc) {
        Class cls = bmpDesc.getClass();
        Field[] fields = cls.getDeclaredFields();
        // Scanning the names means an absent field is simply skipped, rather than raising
        // NoSuchFieldException.
        for (Field f : fields) {
            if (f.getName().equals("mBitmap")) {
                f.setAccessible(true);
                try {
                    bitmap = (Bitmap)f.get(bmpDesc);
                } catch (IllegalAccessException e1) {
                    e1.printStackTrace();
                }
            }
            if (f.getName().equals("resourceId")) {
                f.setAccessible(true);
                try {
                    resourceId = (Integer)f.get(bmpDesc);
                } catch (IllegalAccessException e1) {
                    e1.printStackTrace();
                }
            }
        }
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    public Integer getResourceId() {
        return resourceId;
    }

}

/*
 * Keeps the map marker for a meeting location, with an icon that is a meeting balloon drawn around
 * the meeting photo or around a placeholder drawable. loadMarker creates or moves the marker and
 * always draws the placeholder first. Then, if the meeting has a non-empty photo URL, it replaces
 * the placeholder once the photo loads. Every update checks the inherited wasRemoved flag and
 * recycles the bitmap if the marker has been removed.
 */
package torsara.com.torsara.ui.custom_views.marker_options;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.MarkerOptions;

import torsara.com.torsara.TorsaraApplication;
import torsara.com.torsara.R;
import torsara.com.torsara.common.interfaces.TAction;
import torsara.com.torsara.common.utils.BaloonMarkerUtils;
import torsara.com.torsara.common.utils.ImageLoaderUtils;
import torsara.com.torsara.common.utils.RLog;
import torsara.com.torsara.framework.models.Meeting;

public class MeetMarker extends TorsaraMarker {

    int defaultBitmapResource = R.drawable.meeting_placeholder;

    @Override
    public Bitmap getDefualtBitmapIcon() {
        // Decodes the placeholder and wraps it in a meeting balloon on each call.
        return BaloonMarkerUtils.createMeetingMarker(BitmapFactory.decodeResource(TorsaraApplication.getContext().getResources(), defaultBitmapResource));
    }

    public void setMeeting(Meeting meeting) {
        super.setMarkerObject(meeting);
    }

    public Meeting getMeeting() {
        return (getMarkerObject() != null && getMarkerObject() instanceof Meeting) ? (Meeting) getMarkerObject() : null;
    }

    /**
     * Requires a Meeting to be set, since getMeeting() is dereferenced without a null check. A
     * meeting without a place or coordinates leaves the map untouched.
     */
    public void loadMarker(GoogleMap map) {
        if (getMeeting().getLocationPlace() != null && getMeeting().getLocationPlace().getLatLng() != null) {
            if (getMarker() == null && getMeeting().getLocationPlace() != null && getMeeting().getLocationPlace().getLatLng() != null) {
                setMarker(map.addMarker(new MarkerOptions().position(getMeeting().getLocationPlace().getLatLng())));
            } else {
                getMarker().setPosition(getMeeting().getLocationPlace().getLatLng());
            }

            // The placeholder is redrawn on every call, even when a photo is already shown, unlike
            // in the attendee marker.
            Bitmap iconBitmap = getDefualtBitmapIcon();
            if (wasRemoved) {
                iconBitmap.recycle();
            } else {
                try {
                    getMarker().setIcon(BitmapDescriptorFactory.fromBitmap(iconBitmap));
                    // Anchors the balloon's bottom centre at the meeting position; the photo icon
                    // set later keeps this anchor.
                    setAnchor(0.5f, 1);
                } catch (RuntimeException e) {
                    RLog.d("torsaraMekrer", "merker was removed");
                }

                // The photo load starts only if the marker had not been removed at this point.
                if (isContainsImageUrl()) {
                    new ImageLoaderUtils().loadSmallImage(getMeeting().getPhotoUrl(), new TAction<Bitmap>() {
                        @Override
                        public void execute(Bitmap bitmap) {
                            // The raw photo is recycled here, since no balloon has been built from
                            // it yet.
                            if (wasRemoved) {
                                bitmap.recycle();
                            } else {
                                try {
                                    getMarker().setIcon(BitmapDescriptorFactory.fromBitmap(BaloonMarkerUtils.createMeetingMarker(bitmap)));
                                } catch (RuntimeException e) {
                                    RLog.d("torsaraMekrer", "merker was removed");
                                }
                            }
                        }
                    });
                }
            }
        }
    }

    @Override
    public void loadIconAsync(final TAction<Bitmap> onFinishLoading) {
        if (isContainsImageUrl()) {
            new ImageLoaderUtils().loadSmallImage(getMeeting().getPhotoUrl(), new TAction<Bitmap>() {
                @Override
                public void execute(Bitmap bitmap) {
                    if (onFinishLoading != null) {
                        onFinishLoading.execute(BaloonMarkerUtils.createMeetingMarker(bitmap));
                    }
                }
            });
        } else {
            if (onFinishLoading != null) {
                onFinishLoading.execute(getDefualtBitmapIcon());
            }
        }
    }

    /**
     * A null or empty photo URL counts as none.
     */
    private boolean isContainsImageUrl() {
        return getMeeting() != null && getMeeting().getPhotoUrl() != null && !getMeeting().getPhotoUrl().isEmpty();
    }
}

/*
 * Draws the current user's own map marker at the position from LocManager. It uses an ETA balloon
 * when the first active meet has this user's ETA, and a plain balloon otherwise. Each path first
 * sets an icon built from the default drawable, then loads the profile picture and replaces the
 * icon in a callback. The inherited wasRemoved flag is checked before every icon update, and when
 * it is set the new bitmap is recycled instead. animateMarker separately slides a marker to a new
 * position over 500 ms.
 */
package torsara.com.torsara.ui.custom_views.marker_options;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.os.Handler;
import android.os.SystemClock;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.Date;

import torsara.com.torsara.TorsaraApplication;
import torsara.com.torsara.R;
import torsara.com.torsara.common.interfaces.TAction;
import torsara.com.torsara.common.utils.BaloonMarkerUtils;
import torsara.com.torsara.common.utils.DateUtils;
import torsara.com.torsara.common.utils.DpUtils;
import torsara.com.torsara.common.utils.ImageLoaderUtils;
import torsara.com.torsara.common.utils.RLog;
import torsara.com.torsara.framework.managers.LocManager;
import torsara.com.torsara.framework.managers.MeetingManager;
import torsara.com.torsara.framework.managers.UserManager;
import torsara.com.torsara.framework.models.Meeting;
import torsara.com.torsara.framework.models.User;

/**
 * getMarker, setMarker, setAnchor and wasRemoved come from TorsaraMarker and are shared by every
 * loading path here.
 */
public class MyMarker extends TorsaraMarker {


    /**
     * Picture placed inside the balloon until a profile picture loads, and the picture returned by
     * getDefualtBitmapIcon.
     */
    int defaultBitmapResource=R.drawable.icon_with_set_meeting;

    /**
     * Decodes the drawable on every call and wraps it in a blue_chill balloon, so each caller
     * receives its own new bitmap.
     */
    @Override
    public Bitmap getDefualtBitmapIcon() {
        return BaloonMarkerUtils.getMyMarker(TorsaraApplication.getContext().getResources().getColor(R.color.blue_chill), BitmapFactory.decodeResource(TorsaraApplication.getContext().getResources(), defaultBitmapResource));
    }

    /**
     * Yields null when either the manager instance or its current user is null, so callers can
     * test the result without a NullPointerException.
     */
    public User getUser() {
        return UserManager.getInstance() == null || UserManager.getInstance().getCurrentUser() == null ? null :
                UserManager.getInstance().getCurrentUser();
    }

    /**
     * The ETA marker is used only if meetings are shown, an active meet exists, the first one is
     * not a quick expose, and it has an attendee record for this user with an ETA. Any failed
     * check gives the normal marker, and only the first active meet is examined.
     */
    public void loadMarker(GoogleMap gMap) {
        if (MeetingManager.INSTANCE.isShowingMeetings() && MeetingManager.INSTANCE.getCurrentActiveMeets()!=null && MeetingManager.INSTANCE.getCurrentActiveMeets().size()!=0 && !MeetingManager.INSTANCE.getCurrentActiveMeets().get(0).getIsQuickExpose()
                && MeetingManager.INSTANCE.getCurrentActiveMeets().get(0).getMyAttendee()!=null
                && MeetingManager.INSTANCE.getCurrentActiveMeets().get(0).getMyAttendee().getEtaInterval()!=null){
            loadMarkerWithETA(gMap);
        }else{
            loadNormalMarker(gMap);
        }
    }

    /**
     * Does nothing when gMap is null. Otherwise it creates the marker on the first call and only
     * moves it on later calls, so one marker is reused.
     */
    private void loadNormalMarker(GoogleMap gMap) {
        if (gMap != null) {
            if (getMarker() == null) {
                setMarker(gMap.addMarker(new MarkerOptions().position(LocManager.getInstance().getLatLng())));
            } else {
                getMarker().setPosition(LocManager.getInstance().getLatLng());
            }

            Bitmap markerBitmap = BaloonMarkerUtils.getMyMarker(TorsaraApplication.getContext().getResources().getColor(R.color.seagull),
                    BitmapFactory.decodeResource(TorsaraApplication.getContext().getResources(), defaultBitmapResource));
            // The marker may already have been taken off the map, so the bitmap is freed rather
            // than handed to it.
            if (wasRemoved) {
                markerBitmap.recycle();
            } else {
                try {
                    getMarker().setIcon(BitmapDescriptorFactory.fromBitmap(markerBitmap));
                    // Anchor (0.5, 0.5) puts the centre of the bitmap on the map position.
                    setAnchor(0.5f,0.5f);
                } catch (RuntimeException e) {
                    RLog.d("torsaraMekrer", "merker was removed");
                }

                if (isContainsImageUrl()) {

                    // The callback runs after the load finishes, so it checks wasRemoved again.
                    // The anchor set above stays as it is, because only the icon changes.
                    new ImageLoaderUtils().loadSmallImage(
                            UserManager.getInstance().getCurrentUser().getPicUrl(),
                            new TAction<Bitmap>() {
                                @Override
                                public void execute(Bitmap item) {
                                    Bitmap markerBitmap = BaloonMarkerUtils.getMyMarker(TorsaraApplication.getContext().getResources().getColor(R.color.seagull), item);
                                    if (wasRemoved) {
                                        markerBitmap.recycle();
                                    } else {
                                        try {
                                            getMarker().setIcon(BitmapDescriptorFactory.fromBitmap(markerBitmap));
                                        } catch (RuntimeException e) {
                                            RLog.d("torsaraMekrer", "merker was removed");
                                        }
                                    }
                                }
                            }
                    );
                }
            }
        }
    }

    /**
     * Takes the same null guard and create-or-move step as loadNormalMarker. It then builds a
     * balloon with a time label and a second label above the user picture.
     */
    private void loadMarkerWithETA(GoogleMap gMap) {
        if (gMap != null) {
            boolean isNull = false;
            if (getMarker() == null) {
                isNull = true;
            }
            if (isNull) {
                setMarker(gMap.addMarker(new MarkerOptions().position(LocManager.getInstance().getLatLng())));
            } else {
                getMarker().setPosition(LocManager.getInstance().getLatLng());
            }

            // A default-picture icon is drawn only for a newly created marker or for a user with
            // no picture. An existing marker of a user with a picture keeps its current icon until
            // the picture loads.
            if (isNull || !isContainsImageUrl()) {
                // Time left is the ETA minus now, in milliseconds. Above one minute a countdown is
                // shown, otherwise the fixed be-right-there and me strings. For example, an ETA 5
                // minutes away gives 300000 > 60000, which selects the countdown.
                if (MeetingManager.INSTANCE.getCurrentActiveMeets().get(0).getMyAttendee().getEtaInterval().getTime()-(new Date()).getTime()> 60000L) {
                    Bitmap markerBitmap = BaloonMarkerUtils.getRoundUserMarkerWithETA(true, DateUtils.getLeftDisplayForMapString(MeetingManager.INSTANCE.getCurrentActiveMeets().get(0).getMyAttendee().getEtaInterval().getTime()-(new Date()).getTime()), "שם עוד",
                            BitmapFactory.decodeResource(TorsaraApplication.getContext().getResources(), defaultBitmapResource));
                    if (wasRemoved) {
                        markerBitmap.recycle();
                        // Returning here also skips the picture load further down.
                        return;
                    }
                    try {
                        getMarker().setIcon(BitmapDescriptorFactory.fromBitmap(markerBitmap));
                        // Anchor y is 1 - (half of 60 dp) / bitmap height. For example, if 60 dp
                        // gives 120 px and the bitmap is 300 px tall, y = 1 - 60/300 = 0.8, so the
                        // map point lies 60 px above the bitmap's bottom edge.
                        setAnchor(0.5f,1 - ((float)DpUtils.getPixelsFromDP(TorsaraApplication.getContext(), 60)/2)/markerBitmap.getHeight());
                    } catch (RuntimeException e) {
                        RLog.d("torsaraMekrer", "merker was removed");
                    }

                } else {
                    Bitmap markerBitmap = BaloonMarkerUtils.getRoundUserMarkerWithETA(true, TorsaraApplication.getContext().getString(R.string.hardcoded_be_right_there), TorsaraApplication.getContext().getString(R.string.hardcoded_string_me),
                            BitmapFactory.decodeResource(TorsaraApplication.getContext().getResources(), defaultBitmapResource));
                    if (wasRemoved) {
                        markerBitmap.recycle();
                        return;
                    }
                    try {
                        getMarker().setIcon(BitmapDescriptorFactory.fromBitmap(markerBitmap));
                        setAnchor(0.5f,1 - ((float)DpUtils.getPixelsFromDP(TorsaraApplication.getContext(), 60)/2)/markerBitmap.getHeight());
                    } catch (RuntimeException e) {
                        RLog.d("torsaraMekrer", "merker was removed");
                    }
                }
            }

            if (isContainsImageUrl()) {
                // The branch is chosen from the time left now, but the callback recomputes the
                // time left to the ETA read here, so the label shows the time when the picture
                // arrives, even if the meet has ended by then.
                if (MeetingManager.INSTANCE.getCurrentActiveMeets().get(0).getMyAttendee().getEtaInterval().getTime()-(new Date()).getTime()> 60000L) {
                    final long eta = MeetingManager.INSTANCE.getCurrentActiveMeets().get(0).getMyAttendee().getEtaInterval().getTime();

                    // getUser() is non-null here because isContainsImageUrl() has just passed.
                    new ImageLoaderUtils().loadSmallImage(getUser().getPicUrl(),
                            new TAction<Bitmap>() {
                                @Override
                                public void execute(Bitmap item) {
                                    Bitmap markerBitmap = BaloonMarkerUtils.getRoundUserMarkerWithETA(true, DateUtils.getLeftDisplayForMapString(eta-(new Date()).getTime()), "שם עוד",
                                            item);
                                    if (wasRemoved) {
                                        markerBitmap.recycle();
                                    } else {
                                        try {
                                            getMarker().setIcon(BitmapDescriptorFactory.fromBitmap(markerBitmap));
                                            setAnchor(0.5f,1 - ((float)DpUtils.getPixelsFromDP(TorsaraApplication.getContext(), 60)/2)/markerBitmap.getHeight());

                                        } catch (RuntimeException e) {
                                            RLog.d("torsaraMekrer", "merker was removed");
                                        }
                                    }
                                }
                            }
                    );
                } else {

                    // In this branch the callback ignores the time entirely and pairs the fixed
                    // strings with the loaded picture.
                    new ImageLoaderUtils().loadSmallImage(
                            getUser().getPicUrl(),
                            new TAction<Bitmap>() {
                                @Override
                                public void execute(Bitmap item) {
                                    Bitmap markerBitmap = BaloonMarkerUtils.getRoundUserMarkerWithETA(true, TorsaraApplication.getContext().getString(R.string.hardcoded_be_right_there),  TorsaraApplication.getContext().getString(R.string.hardcoded_string_me),  item);
                                    if (wasRemoved) {
                                        markerBitmap.recycle();
                                    } else {
                                        try {
                                            getMarker().setIcon(BitmapDescriptorFactory.fromBitmap(markerBitmap));
                                            setAnchor(0.5f,1 - ((float)DpUtils.getPixelsFromDP(TorsaraApplication.getContext(), 60)/2)/markerBitmap.getHeight());
                                        } catch (RuntimeException e) {
                                            RLog.d("torsaraMekrer", "merker was removed");
                                        }
                                    }
                                }
                            }
                    );
                }
            }
        }
    }


    /**
     * True only when there is a current user and that user's picture URL is not null. getUser() is
     * called twice, so each call reads the manager again.
     */
    private boolean isContainsImageUrl() {
        return getUser() != null && getUser().getPicUrl() != null;
    }


    /**
     * With a picture URL, the picture is loaded and wrapped in a blue_chill balloon before it is
     * delivered to the callback. Without one, the default icon is delivered at once. A null
     * callback receives nothing, although the picture is still requested.
     */
    @Override
    public void loadIconAsync(final TAction<Bitmap> onFinishLoading) {
        if (isContainsImageUrl()) {
            new ImageLoaderUtils().loadSmallImage(
                    getUser().getPicUrl(),
                    new TAction<Bitmap>() {
                        @Override
                        public void execute(Bitmap item) {
                            if (onFinishLoading != null) {
                                Bitmap markerBitmap = BaloonMarkerUtils.getMyMarker(TorsaraApplication.getContext().getResources().getColor(R.color.blue_chill), item);
                                onFinishLoading.execute(markerBitmap);
                            }
                        }
                    }
            );
        } else {
            if (onFinishLoading != null) {
                onFinishLoading.execute(getDefualtBitmapIcon());
            }
        }
    }


    /**
     * new Handler() binds to the calling thread's Looper, so every animation step runs on that
     * thread. gMap is used only for its projection.
     */
    public void animateMarker(GoogleMap gMap, final Marker marker, final LatLng toPosition,
                              final boolean hideMarker) {
        final Handler handler = new Handler();
        final long start = SystemClock.uptimeMillis();
        Projection proj = gMap.getProjection();
        // The marker's position is turned into a screen point and back, so the start is the LatLng
        // at that pixel.
        Point startPoint = proj.toScreenLocation(marker.getPosition());
        final LatLng startLatLng = proj.fromScreenLocation(startPoint);
        final long duration = 500;

        final Interpolator interpolator = new LinearInterpolator();

        handler.post(new Runnable() {
            @Override
            public void run() {
                long elapsed = SystemClock.uptimeMillis() - start;
                // t is the elapsed fraction of the 500 ms, at most 1. For example, 250 ms elapsed
                // gives t = 0.5, the midpoint between start and target.
                float t = interpolator.getInterpolation(Math.min(1f, (float) elapsed
                        / duration));
                // Latitude and longitude are blended separately with the same t, moving the marker
                // along a straight line in coordinates.
                double lng = t * toPosition.longitude + (1 - t)
                        * startLatLng.longitude;
                double lat = t * toPosition.latitude + (1 - t)
                        * startLatLng.latitude;
                marker.setPosition(new LatLng(lat, lng));
                if (t < 1.0) {
                    // Post again 16ms later.
                    handler.postDelayed(this, 16);
                } else {
                    // Visibility is set only once, on the final step, after the marker has reached
                    // toPosition.
                    if (hideMarker) {
                        marker.setVisible(false);
                    } else {
                        marker.setVisible(true);
                    }
                }
            }
        });
    }


}

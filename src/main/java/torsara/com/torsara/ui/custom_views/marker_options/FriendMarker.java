/*
 * Keeps one Google Maps marker for a meeting attendee and redraws its icon from the attendee's
 * position, picture URL and optional ETA. loadMarker is the entry point: it picks a plain round
 * icon or an ETA balloon, creates the map marker on the first call and moves it afterwards. It
 * draws a placeholder icon synchronously, then fetches the attendee picture and redraws when it
 * arrives. Every icon update first checks the inherited wasRemoved flag, so a marker removed
 * through removeMarker has its new bitmap recycled instead of applied.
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
import torsara.com.torsara.framework.models.MeetingAttendee;

public class FriendMarker extends TorsaraMarker {

    static boolean test = true;
    /**
     * This drawable is drawn inside the icon whenever no attendee picture is available.
     */
    int               defaultBitmapResource = R.drawable.user_placeholder;

    @Override
    public Bitmap getDefualtBitmapIcon() {
        return BaloonMarkerUtils
                .getUserMarker(TorsaraApplication.getContext().getResources().getColor(R.color.seagull),
                        BitmapFactory.decodeResource(TorsaraApplication.getContext().getResources(),
                                defaultBitmapResource));
    }

    public void setMeetingAttendee(MeetingAttendee meetingAttendee) {
        super.setMarkerObject(meetingAttendee);
    }

    public MeetingAttendee getMeetingAttendee() {

        // Returns null when nothing is set or the stored object is of another type, so callers can
        // null-check instead of hitting a cast error.
        return (getMarkerObject() != null && getMarkerObject() instanceof MeetingAttendee) ? (MeetingAttendee) getMarkerObject() : null;
    }

    /**
     * Does nothing unless an attendee is set and both coordinates are nonzero, so a latitude or
     * longitude of exactly 0 counts as unknown. A null ETA selects the plain icon; a non-null one
     * selects the ETA balloon.
     */
    public void loadMarker(final GoogleMap map) {
        if (getMeetingAttendee() != null && getMeetingAttendee().getAttendeeLat() != 0 && getMeetingAttendee().getAttendeeLng() != 0) {
            if (getMeetingAttendee().getEtaInterval() == null) {
                loadNormalMarker(map);
            } else {
                loadMarkerWithETA(map);
            }

            test = !test;
        }
    }

    private void loadMarkerWithETA(final GoogleMap map) {

        // Records whether this call creates the map marker; that decides below whether the
        // placeholder is drawn.
        final boolean isInit = (getMarker() == null);

        if (isInit) {
            setMarker(map.addMarker(new MarkerOptions().position(new LatLng(getMeetingAttendee().getAttendeeLat(), getMeetingAttendee().getAttendeeLng()))));
        } else {
            getMarker().setPosition(new LatLng(getMeetingAttendee().getAttendeeLat(), getMeetingAttendee().getAttendeeLng()));
        }

        // The placeholder is drawn on the first load and whenever there is no picture URL. On
        // later updates that have a URL, the current icon stays until the new picture replaces it.
        if (isInit || !isContainsImageUrl()) {

            // This is the time in ms left until the ETA, and more than one minute left shows a
            // countdown label. For example, an ETA 90000 ms away gives 90000 > 60000 and lands
            // here, while 30000 ms or a passed ETA takes the fixed-label branch.
            if (getMeetingAttendee().getEtaInterval().getTime() - new Date().getTime() > 60000L) {
                Bitmap iconBitmap = BaloonMarkerUtils
                        .getRoundUserMarkerWithETA(false, DateUtils.getLeftDisplayForMapString(getMeetingAttendee().getEtaInterval().getTime() - new Date().getTime()),
                                "\u05e9\u05dd \u05e2\u05d5\u05d3",
                                BitmapFactory.decodeResource(TorsaraApplication.getContext().getResources(), defaultBitmapResource));
                // removeMarker sets this flag; the bitmap is freed and the method returns before
                // the picture load, because there is no live marker to update.
                if (wasRemoved) {
                    iconBitmap.recycle();
                    return;
                } else {

                    try {
                        getMarker().setIcon(BitmapDescriptorFactory.fromBitmap(iconBitmap));
                        // Anchor y places the anchor point 42 dp / 2 above the bitmap's bottom
                        // edge, as a fraction of its height. For example, if getPixelsFromDP
                        // returns 84 and the icon is 200 px tall, y = 1 - 84/2/200 = 0.79.
                        setAnchor(0.5f, 1 - DpUtils.getPixelsFromDP(TorsaraApplication.getContext(), 42) / 2f / iconBitmap.getHeight());
                    } catch (RuntimeException e) {
                        RLog.d("torsaraMekrer", "merker was removed");
                    }
                }
            } else {
                // With under one minute left, or with the ETA already passed, both labels come
                // from string resources instead of a countdown.
                Bitmap iconBitmap = BaloonMarkerUtils.getRoundUserMarkerWithETA(false, TorsaraApplication.getContext().getString(R.string.hardcoded_be_right_there),
                        TorsaraApplication.getContext().getString(R.string.hardcoded_string_me),
                        BitmapFactory.decodeResource(TorsaraApplication.getContext().getResources(), defaultBitmapResource));
                if (wasRemoved) {
                    iconBitmap.recycle();
                    return;
                } else {
                    try {
                        getMarker().setIcon(BitmapDescriptorFactory.fromBitmap(iconBitmap));
                        setAnchor(0.5f, 1 - DpUtils.getPixelsFromDP(TorsaraApplication.getContext(), 42) / 2f / iconBitmap.getHeight());
                    } catch (RuntimeException e) {
                        RLog.d("torsaraMekrer", "merker was removed");
                    }
                }
            }
        }

        // This runs on every call that has a picture URL, including the first, so the loaded
        // picture replaces the placeholder drawn above.
        if (isContainsImageUrl()) {

            // The branch is chosen now, but inside the callback the countdown is recomputed from
            // the clock at the moment the picture arrives.
            if (getMeetingAttendee().getEtaInterval().getTime() - new Date().getTime() > 60000L) {
                new ImageLoaderUtils().loadSmallImage(getMeetingAttendee().getUser().getPicUrl(), new TAction<Bitmap>() {
                    @Override
                    public void execute(final Bitmap bitmap) {
                        final Bitmap iconBitmap = BaloonMarkerUtils
                                .getRoundUserMarkerWithETA(false, DateUtils.getLeftDisplayForMapString(getMeetingAttendee().getEtaInterval().getTime() - new Date().getTime()),
                                        "\u05e9\u05dd \u05e2\u05d5\u05d3",
                                        bitmap);

                        // The flag is checked again here because removeMarker may run while the
                        // picture is still loading.
                        if (wasRemoved) {
                            iconBitmap.recycle();
                        } else {
                            try {
                                getMarker().setIcon(BitmapDescriptorFactory.fromBitmap(iconBitmap));
                                setAnchor(0.5f, 1 - DpUtils.getPixelsFromDP(TorsaraApplication.getContext(), 42) / 2f / iconBitmap.getHeight());
                            } catch (RuntimeException e) {
                                RLog.d("torsaraMekrer", "merker was removed");
                            }
                        }
                    }
                });
            } else {
                new ImageLoaderUtils().loadSmallImage(getMeetingAttendee().getUser().getPicUrl(), new TAction<Bitmap>() {
                    @Override
                    public void execute(final Bitmap bitmap) {
                        final Bitmap iconBitmap = BaloonMarkerUtils.getRoundUserMarkerWithETA(false, TorsaraApplication.getContext().getString(R.string.hardcoded_be_right_there),
                                TorsaraApplication.getContext().getString(R.string.hardcoded_string_me), bitmap);

                        if (wasRemoved) {
                            iconBitmap.recycle();
                        } else {

                            try {
                                getMarker().setIcon(BitmapDescriptorFactory.fromBitmap(iconBitmap));
                                setAnchor(0.5f, 1 - DpUtils.getPixelsFromDP(TorsaraApplication.getContext(), 42) / 2f / iconBitmap.getHeight());
                            } catch (RuntimeException e) {
                                RLog.d("torsaraMekrer", "merker was removed");
                            }
                        }
                    }
                });
            }
        }
    }

    /**
     * Follows the same create-or-move and placeholder-then-picture sequence as loadMarkerWithETA,
     * but uses the plain round icon in the seagull colour.
     */
    private void loadNormalMarker(GoogleMap map) {

        boolean isInit = (getMarker() == null);

        if (isInit) {
            setMarker(map.addMarker(new MarkerOptions().position(new LatLng(getMeetingAttendee().getAttendeeLat(), getMeetingAttendee().getAttendeeLng()))));
        } else {
            getMarker().setPosition(new LatLng(getMeetingAttendee().getAttendeeLat(), getMeetingAttendee().getAttendeeLng()));
        }

        if (isInit || !isContainsImageUrl()) {

            Bitmap iconBitmap = BaloonMarkerUtils
                    .getUserMarker(TorsaraApplication.getContext().getResources().getColor(R.color.seagull),
                            BitmapFactory.decodeResource(TorsaraApplication.getContext().getResources(), defaultBitmapResource));
            if (wasRemoved) {
                iconBitmap.recycle();
                return;
            } else {
                try {
                    getMarker().setIcon(BitmapDescriptorFactory.fromBitmap(iconBitmap));
                    // The centred anchor puts the round icon's middle on the attendee position.
                    setAnchor(0.5f, 0.5f);
                } catch (RuntimeException e) {
                    RLog.d("torsaraMekrer", "merker was removed");
                }
            }
        }

        if (isContainsImageUrl()) {
            new ImageLoaderUtils().loadSmallImage(getMeetingAttendee().getUser().getPicUrl(), new TAction<Bitmap>() {
                @Override
                public void execute(Bitmap bitmap) {

                    Bitmap iconBitmap = BaloonMarkerUtils
                            .getUserMarker(TorsaraApplication.getContext().getResources().getColor(R.color.seagull), bitmap);
                    if (wasRemoved) {
                        iconBitmap.recycle();
                    } else {
                        try {
                            getMarker().setIcon(BitmapDescriptorFactory.fromBitmap(iconBitmap));
                            setAnchor(0.5f, 0.5f);
                        } catch (RuntimeException e) {
                            RLog.d("torsaraMekrer", "merker was removed");
                        }
                    }
                }
            });
        }
    }

    /**
     * True only when attendee, user and picture URL are all non-null; an empty URL string still
     * counts, unlike the check in MeetMarker.
     */
    private boolean isContainsImageUrl() {
        return getMeetingAttendee() != null && getMeetingAttendee().getUser() != null && getMeetingAttendee().getUser().getPicUrl() != null;
    }

    /**
     * Leaves the map marker alone: the callback receives the plain round icon built from the
     * picture, or the default icon synchronously when there is no URL. A null callback is skipped,
     * though the picture is still loaded.
     */
    public void loadIconAsync(final TAction<Bitmap> onFinishLoading) {

        if (isContainsImageUrl()) {
            new ImageLoaderUtils().loadSmallImage(getMeetingAttendee().getUser().getPicUrl(), new TAction<Bitmap>() {
                @Override
                public void execute(Bitmap bitmap) {
                    if (onFinishLoading != null) {
                        onFinishLoading.execute(BaloonMarkerUtils
                                .getUserMarker(TorsaraApplication.getContext().getResources().getColor(R.color.seagull),
                                        bitmap));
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
     * Must run on a thread with a Looper, because new Handler() binds to the calling thread's
     * looper. It moves the marker from its current position to toPosition over 500 ms in linear
     * steps, then sets visibility from hideMarker; map only supplies the projection used to read
     * the start point.
     */
    public void animateMarker(final GoogleMap map, final Marker marker, final LatLng toPosition, final boolean hideMarker) {
        final Handler handler = new Handler();
        final long start = SystemClock.uptimeMillis();

        Projection proj = map.getProjection();
        Point startPoint = proj.toScreenLocation(marker.getPosition());
        final LatLng startLatLng = proj.fromScreenLocation(startPoint);
        final long duration = 500;

        final Interpolator interpolator = new LinearInterpolator();

        handler.post(new Runnable() {
            public void run() {
                long elapsed = SystemClock.uptimeMillis() - start;
                // t is the elapsed fraction of the 500 ms. For example, at 250 ms t = 0.5 and the
                // marker sits midway between start and target.
                float t = interpolator.getInterpolation((float) elapsed / duration);
                double lng = t * toPosition.longitude + (1 - t) * startLatLng.longitude;
                double lat = t * toPosition.latitude + (1 - t) * startLatLng.latitude;
                marker.setPosition(new LatLng(lat, lng));

                if (t < 1.0) {
                    // Post again 16ms later.
                    handler.postDelayed(this, 16);
                } else {
                    // Visibility is set only once the animation ends; during the motion the marker
                    // keeps whatever visibility it had.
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

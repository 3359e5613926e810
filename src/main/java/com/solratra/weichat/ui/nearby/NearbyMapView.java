package com.solratra.weichat.ui.nearby;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.content.ContextCompat;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.solratra.weichat.R;
import com.solratra.weichat.bean.User;
import com.solratra.weichat.util.DensityUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Stands in for the map. The map page needs a map renderer that does not run here, so it shows the
 * same users on this plain view instead: the user's own position in the middle ("我"), north up,
 * and each near user as a pin with its nickname, placed by its latitude and longitude, scaled so
 * that the farthest one fits; rings mark each quarter of that distance.
 */
public class NearbyMapView extends FrameLayout {
    /**
     * Metres in one degree of latitude. A degree of longitude is this times cos(latitude).
     */
    private static final double METRES_PER_DEGREE = 111_320;

    private final Paint ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Parallel to the children: entry i belongs to child i. setUsers clears both together.
     */
    private final List<double[]> offsets = new ArrayList<>();   // per child: metres east, north
    /**
     * Metres from the centre to radius(); at least 100, so a single user very close by does not
     * sit at the edge.
     */
    private double edgeMetres = 1000;

    public NearbyMapView(Context context) {
        this(context, null);
    }

    public NearbyMapView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWillNotDraw(false);
        setBackgroundColor(ContextCompat.getColor(context, R.color.nearby_map_bg));
        ringPaint.setStyle(Paint.Style.STROKE);
        ringPaint.setStrokeWidth(DensityUtil.dp2px(context, 1));
        ringPaint.setColor(ContextCompat.getColor(context, R.color.nearby_map_ring));
    }

    /** Puts these users around the position (latitude, longitude); NaN: no position, nobody shown. */
    public void setUsers(double latitude, double longitude, List<User> users) {
        removeAllViews();
        offsets.clear();
        // With no position, not even the own pin is added; onDraw then draws no rings. edgeMetres
        // keeps its old value.
        if (!Double.isNaN(latitude) && !Double.isNaN(longitude)) {
            addPin(getContext().getString(R.string.nearby_me), R.drawable.nearby_map_me, 0, 0);
            double farthest = 0;
            for (User user : users) {
                // Example: at latitude 60°, 0.01° of longitude is 0.01 × 111320 × 0.5 ≈ 557 m
                // east.
                double east = (user.getLongitude() - longitude) * METRES_PER_DEGREE * Math.cos(Math.toRadians(latitude));
                double north = (user.getLatitude() - latitude) * METRES_PER_DEGREE;
                addPin(user.getNickName(), R.drawable.nearby_map_marker, east, north);
                // The scale uses the larger of |east| and |north|. A diagonal pin can therefore
                // lie up to √2 of the radius from the centre, past the outer ring.
                farthest = Math.max(farthest, Math.max(Math.abs(east), Math.abs(north)));
            }
            edgeMetres = Math.max(farthest, 100);
        }
        // requestLayout lets onLayout place the new pins; invalidate redraws the rings.
        requestLayout();
        invalidate();
    }

    private void addPin(String label, int drawable, double east, double north) {
        TextView pin = new TextView(getContext());
        pin.setText(label);
        pin.setTextSize(12);
        pin.setTextColor(ContextCompat.getColor(getContext(), R.color.text_main));
        pin.setGravity(Gravity.CENTER_HORIZONTAL);
        pin.setCompoundDrawablesWithIntrinsicBounds(0, drawable, 0, 0);
        addView(pin, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        offsets.add(new double[]{east, north});
    }

    /** Pixels from the centre to the edge distance. */
    private int radius() {
        // A 40dp margin leaves room for the labels of edge pins; the result is never below 0.
        // Example: 360px wide at density 2 gives 180 − 80 = 100px.
        return Math.max(0, Math.min(getWidth(), getHeight()) / 2 - DensityUtil.dp2px(getContext(), 40));
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        int centreX = (right - left) / 2;
        int centreY = (bottom - top) / 2;
        int radius = radius();
        // Stops at whichever list is shorter, so a child without an offset is not placed.
        for (int i = 0; i < getChildCount() && i < offsets.size(); i++) {
            View pin = getChildAt(i);
            double[] offset = offsets.get(i);
            int x = centreX + (int) Math.round(offset[0] / edgeMetres * radius);
            // Minus because screen y grows downward and north is up. Example: edge 1000 m, radius
            // 300px, 500 m north puts the pin 150px above the centre.
            int y = centreY - (int) Math.round(offset[1] / edgeMetres * radius);
            // the pin's dot (its top drawable) sits on the point, its label under it
            int dotHalf = ((TextView) pin).getCompoundDrawables()[1].getIntrinsicHeight() / 2 + pin.getPaddingTop();
            int width = pin.getMeasuredWidth();
            // The measured sizes come from FrameLayout's own onMeasure; only the placing is
            // changed here.
            pin.layout(x - width / 2, y - dotHalf, x - width / 2 + width, y - dotHalf + pin.getMeasuredHeight());
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // No children means no position, so no rings are drawn.
        if (getChildCount() == 0) {
            return;
        }
        for (int ring = 1; ring <= 4; ring++) {
            // Rings at quarters of the radius. Example: an edge of 800 m gives rings at 200, 400,
            // 600 and 800 m.
            canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, radius() * ring / 4f, ringPaint);
        }
    }
}

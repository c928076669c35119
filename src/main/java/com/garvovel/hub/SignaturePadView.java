/*
 * Collects a finger-drawn signature into one Path, shows it on screen and exports it as an image
 * for upload. Touch events add to the path, onDraw repaints it, and getSignatureBase64 redraws the
 * same path with the same paint onto a white bitmap of the view's current size. The signed flag is
 * set by the first move or up event and cleared only by clear. It decides whether anything is
 * exported and drives the listener, which hears true once per signature and false on each clear.
 */
package com.garvovel.hub;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.util.Base64;
import android.view.MotionEvent;
import android.view.View;

import java.io.ByteArrayOutputStream;

/**
 * Signature pad for the proof of delivery: draws the finger's strokes and hands them out as a
 * Base64 PNG (sent as signature_data).
 */
public class SignaturePadView extends View {

    public interface OnSignedListener {
        void onSigned(boolean signed);
    }

    /**
     * Holds every stroke since the last clear; each ACTION_DOWN starts a new subpath with moveTo,
     * so separate strokes are not joined by a line.
     */
    private final Path path = new Path();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private boolean signed = false;
    private OnSignedListener onSignedListener;

    public SignaturePadView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(Color.BLACK);
        paint.setStyle(Paint.Style.STROKE);
        // Three density-independent pixels in real pixels, e.g. density 2.0 gives a 6 px line, so
        // the stroke looks equally thick on different screens.
        paint.setStrokeWidth(3 * getResources().getDisplayMetrics().density);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);
    }

    public void setOnSignedListener(OnSignedListener listener) {
        this.onSignedListener = listener;
    }

    public boolean isSigned() {
        return signed;
    }

    /**
     * Resets the path and the flag together, so getSignatureBase64 returns null afterwards; the
     * listener hears false even when nothing had been drawn.
     */
    public void clear() {
        path.reset();
        signed = false;
        invalidate();
        if (onSignedListener != null) onSignedListener.onSigned(false);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        canvas.drawPath(path, paint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float x = event.getX();
        float y = event.getY();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // The pad sits in a scroll view; keep it from taking over the stroke.
                if (getParent() != null) getParent().requestDisallowInterceptTouchEvent(true);
                path.moveTo(x, y);
                // Returning true claims the gesture, which is what makes the view receive the
                // following MOVE and UP events.
                return true;
            case MotionEvent.ACTION_MOVE:
            case MotionEvent.ACTION_UP:
                path.lineTo(x, y);
                // A single tap (DOWN then UP) still counts as signed, because UP also adds a line
                // segment to the path.
                if (!signed) {
                    signed = true;
                    if (onSignedListener != null) onSignedListener.onSigned(true);
                }
                if (event.getActionMasked() == MotionEvent.ACTION_UP && getParent() != null) {
                    getParent().requestDisallowInterceptTouchEvent(false);
                }
                invalidate();
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }

    /**
     * The strokes on a white background as a PNG, Base64 without line breaks; null when nothing
     * is drawn.
     */
    public String getSignatureBase64() {
        // Width or height is zero before layout, and Bitmap.createBitmap rejects sizes that are
        // not positive, so this check keeps the export from failing.
        if (!signed || getWidth() <= 0 || getHeight() <= 0) return null;
        Bitmap bitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // A new ARGB_8888 bitmap starts fully transparent; filling it white first keeps the black
        // strokes readable wherever the PNG is shown.
        canvas.drawColor(Color.WHITE);
        canvas.drawPath(path, paint);
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // PNG is lossless, so the quality argument 100 does not change the output.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, baos);
        return Base64.encodeToString(baos.toByteArray(), Base64.NO_WRAP);
    }
}

/*
 * Renders a text string into an ARGB bitmap of fixed size and can write that bitmap out as a PNG
 * file. Settings come either from setters or from a JSON spec parsed in the constructor, which
 * needs "size" plus a "ui" object with "font", "size", "fill", "stroke", "width", "align" and
 * "area". A fill paint and a stroke paint share typeface and size and are laid out with the same
 * width and alignment. setCanvasSize and setTextArea must run before adjustSize or saveToPath,
 * since both read the canvas and the text rectangle.
 */
package com.quaveren.sxvideoengine;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SXTextCanvas {

    private TextPaint mTextPaint;
    private TextPaint mStrokePaint;
    private Layout.Alignment mAlignment = Layout.Alignment.ALIGN_NORMAL;
    private String mContent;
    private Rect mRect;
    private Canvas mCanvas;
    private Bitmap mBitmap;
    private int mFontSize;

    public SXTextCanvas() {
        init();
    }

    /**
     * Builds the canvas from a JSON spec; the canvas is sized first, so a JSONException on a later
     * key leaves only the settings applied before that key, and the error is printed rather than
     * thrown.
     */
    public SXTextCanvas(String spec) {
        init();
        try {
            JSONObject document = new JSONObject(spec);
            int[] size = getIntArray(document.getJSONArray("size"));
            setCanvasSize(size[0], size[1]);
            JSONObject ui = document.getJSONObject("ui");
            // optString lets "default" be absent, while every other key uses a getter that throws
            // when its key is missing.
            mContent = ui.optString("default");
            // Style 0 is Typeface.NORMAL, so "font" is treated as a family name rather than a file
            // path.
            setFont(ui.getString("font"), 0);
            setFontSize(ui.getInt("size"));
            setFillColor(ColorUtils.parseRGBAColor(ui.getString("fill")));
            setStrokeColor(ColorUtils.parseRGBAColor(ui.getString("stroke")));
            setStrokeWidth(ui.getInt("width"));
            setAlignment(ui.getInt("align"));
            int[] area = getIntArray(ui.getJSONArray("area"));
            setTextArea(area[0], area[1], area[2], area[3]);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Both paints are antialiased; the stroke paint draws outlines only, so it can sit under the
     * fill paint without covering it.
     */
    private void init() {
        mTextPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        mStrokePaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        mStrokePaint.setStyle(Paint.Style.STROKE);
        mRect = new Rect();
    }

    /**
     * Takes origin plus width and height and stores them as right and bottom edges, e.g. (10, 20,
     * 100, 50) becomes the rectangle 10,20 to 110,70.
     */
    public void setTextArea(int x, int y, int w, int h) {
        mRect.set(x, y, x + w, y + h);
    }

    public void setCanvasSize(int w, int h) {
        mBitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        mCanvas = new Canvas(mBitmap);
    }

    /**
     * mFontSize is kept apart from the paints so adjustSize has a starting size to count down
     * from.
     */
    public void setFontSize(int size) {
        mFontSize = size;
        mTextPaint.setTextSize(size);
        mStrokePaint.setTextSize(size);
    }

    public void setFont(String font) {
        setFont(Typeface.createFromFile(font));
    }

    public void setFont(String font, int style) {
        setFont(Typeface.create(font, style));
    }

    public void setFont(Typeface typeface) {
        mTextPaint.setTypeface(typeface);
        mStrokePaint.setTypeface(typeface);
    }

    public void setFillColor(float r, float g, float b, float a) {
        setFillColor(ColorUtils.argb(a, r, g, b));
    }

    public void setFillColor(int color) {
        mTextPaint.setColor(color);
    }

    public void setStrokeColor(float r, float g, float b, float a) {
        setStrokeColor(ColorUtils.argb(a, r, g, b));
    }

    public void setStrokeColor(int color) {
        mStrokePaint.setColor(color);
    }

    public void setStrokeWidth(int w) {
        mStrokePaint.setStrokeWidth(w);
    }

    /**
     * 0 is normal, 1 is opposite and 2 is center; any other value keeps the previous alignment.
     */
    public void setAlignment(int align) {
        switch (align) {
            case 0:
                mAlignment = Layout.Alignment.ALIGN_NORMAL;
                break;
            case 1:
                mAlignment = Layout.Alignment.ALIGN_OPPOSITE;
                break;
            case 2:
                mAlignment = Layout.Alignment.ALIGN_CENTER;
                break;
        }
    }

    public void setContent(String content) {
        mContent = content;
    }

    /**
     * Shrinks the font one unit at a time until the wrapped text fits the area's height, e.g.
     * starting at 40, if the layout is still taller than the area at 40 and 39 but fits at 38, it
     * stops at 38. If nothing fits, the loop ends with size 1 still applied, because the last
     * setFontSize call happens before the failed check.
     */
    public void adjustSize(){
        StaticLayout sizeLayout = null;
        int size = mFontSize;
        while(size > 0){
            setFontSize(size);
            sizeLayout = new StaticLayout(mContent, mTextPaint, mRect.width(), mAlignment, 1.0f, 0.0f, true);
            if (sizeLayout.getHeight() <= mRect.height()){
                break;
            }
            size -= 1;
        }
    }

    public String saveToPath(String path) {
        drawBitmap();
        saveBitmapToPath(mBitmap, path);

        return path;
    }

    private void getCanvasData() {
        drawBitmap();
        int[] data = new int[mBitmap.getWidth() * mBitmap.getHeight()];
        mBitmap.getPixels(data, 0, mBitmap.getWidth(), 0, 0, mBitmap.getWidth(), mBitmap.getHeight());
    }

    /**
     * Draws the stroke layout first and the fill layout over it, so the outline shows only around
     * the glyph edges.
     */
    private void drawBitmap() {
        StaticLayout staticLayout = new StaticLayout(mContent, mTextPaint, mRect.width(), mAlignment, 1.0f, 0.0f, true);
        StaticLayout strokeLayout = new StaticLayout(mContent, mStrokePaint, mRect.width(), mAlignment, 1.0f, 0.0f, true);
        mCanvas.save();
        // When the text is taller than the area, diff is negative and shifts it up by half the
        // overflow, e.g. a 140 px layout in a 100 px area moves up 20 px and overflows equally at
        // top and bottom; text that fits is drawn from the area's top.
        if (staticLayout.getHeight() > mRect.height()) {
            int diff = (mRect.height() - staticLayout.getHeight()) / 2;
            mCanvas.translate(mRect.left, mRect.top + diff);
        } else {
            mCanvas.translate(mRect.left, mRect.top);
        }
        strokeLayout.draw(mCanvas);
        staticLayout.draw(mCanvas);
        mCanvas.restore();
    }

    private void drawRect(Canvas canvas) {
        Paint paint = new Paint();
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(Color.YELLOW);
        canvas.drawRect(mRect, paint);
    }

    /**
     * Reads each element as an int; a non-numeric element throws JSONException to the caller.
     */
    int[] getIntArray(JSONArray array) throws JSONException {
        int[] ret = new int[array.length()];
        for (int i = 0; i < array.length(); i++) {
            ret[i] = array.getInt(i);
        }
        return ret;
    }

    private Bitmap saveBitmapToPath(Bitmap bitmap, String path) {

        // Only a path ending in ".png" or ".PNG" is accepted; any other suffix, including mixed
        // case, throws IllegalArgumentException. File errors are printed and not rethrown, so the
        // caller cannot tell that the write failed.
        if (path.endsWith(".png") || path.endsWith(".PNG")) {
            File file = new File(path);

            FileOutputStream fileOutputStream = null;
            try {
                fileOutputStream = new FileOutputStream(file);
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, fileOutputStream);

                fileOutputStream.flush();
                fileOutputStream.close();
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                if (fileOutputStream != null) {
                    try {
                        fileOutputStream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
            return bitmap;
        } else {
            throw new IllegalArgumentException();
        }
    }
}

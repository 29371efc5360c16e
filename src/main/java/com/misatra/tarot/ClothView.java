/*
 * Shows a card-table cloth for one asset entry: a background colour, then a fitted image, a tile
 * pattern or a shared default texture, with an optional SVG on top. A size change or an asset
 * change starts a TextureLoadTask; its worker thread reads the entry and decodes everything, and
 * onPostExecute copies the results into the view on the UI thread. fitDrawable then sizes the
 * image for the padded width and height. onDraw paints nothing while a load is pending, so only
 * the background colour shows. The needsLoad and loading flags keep loads and drawing in order.
 */
package com.misatra.tarot;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.util.AttributeSet;
import android.view.View;

import app.cards.Assets;
import app.cards.DrawableIds;
import app.cards.ResourceIds;
import app.ui.ViewUtils;

import svg.SVG;

import java.io.FileInputStream;
import java.util.HashMap;

public class ClothView extends View {
  /**
   * Also used for the SVG: half of it is the offset on each side, and the whole of it is
   * subtracted from each dimension.
   */
  private static final int inset = ViewUtils.dpToPx(10);

  private Paint paint;
  private int width, height;
  private BitmapShader tileShader;
  /**
   * needsLoad means a load is wanted but not yet started; loading stays true from the start of a
   * task until its onPostExecute. swapped is set by fitDrawable, and onDraw reads it to decide
   * whether to rotate the image.
   */
  private boolean needsLoad, loading, userImage, rotated, tiled, swapped;
  private Drawable clothDrawable;
  private SVG svgDrawable;
  private String assetId;
  /**
   * Static, so every ClothView shares one default texture; the first load task decodes it.
   */
  private static BitmapShader defaultShader;

  public ClothView(Context context, AttributeSet attrs) {
    super(context, attrs);
    assetId = Assets.getDefaultId("CLOTH");
    needsLoad = true;
    paint = new Paint();
  }

  //----------------------------------------------------------------------------

  public ClothView(Context context, String assetId) {
    super(context);
    this.assetId = assetId;
    needsLoad = true;
    paint = new Paint();
  }

  //----------------------------------------------------------------------------

  private void fitDrawable() {
    // Does nothing until there is a drawable and a positive padded size, so it is safe to call
    // from both onSizeChanged and onPostExecute.
    if (clothDrawable != null && width > 0 && height > 0) {
      swapped = false;
      Point containerSize, contentSize = new Point(width, height);
      Point drawableSize = new Point(clothDrawable.getIntrinsicWidth(), clothDrawable.getIntrinsicHeight());
      // A rotatable drawable is turned when its orientation differs from the view's
      if (rotated && ((contentSize.x < contentSize.y) != (drawableSize.x < drawableSize.y)))
        swapped = true;

      if (swapped) {
        contentSize = new Point(contentSize.y, contentSize.x);
        containerSize = contentSize;
      } else {
        containerSize = contentSize;
      }
      // A tiled entry is scaled to fit inside the area; any other image is scaled to cover it.
      // When swapped, the fit is measured against width and height exchanged.
      float scale = (tiled ? ViewUtils.containScale(drawableSize, containerSize)
              : ViewUtils.coverScale(drawableSize, containerSize));
      drawableSize.x = (int) (drawableSize.x * scale);
      drawableSize.y = (int) (drawableSize.y * scale);

      // The bounds centre the scaled image on the padded area. When the image is larger than the
      // view, the left and top edges are negative and it is clipped equally on both sides.
      clothDrawable.setBounds(
              (width - drawableSize.x) / 2,
              (height - drawableSize.y) / 2,
              width + (drawableSize.x - width) / 2,
              height + (drawableSize.y - height) / 2);
    }
  }

  //----------------------------------------------------------------------------

  private class TextureLoadTask extends AsyncTask<Integer, Void, Integer> {
    private int bgColor;
    // The worker fills these, which stand for the view's fields of the same names; onPostExecute
    // hands them to the view on the UI thread, so fitDrawable and onDraw never see half a load.
    private Drawable clothDrawable;
    private BitmapShader tileShader;
    private SVG svgDrawable;
    private boolean userImage, rotated, tiled;

    @Override
    protected Integer doInBackground(Integer... args) {
      // Starts from no drawable, shader or flags, so a new entry keeps none of the old ones.
      clothDrawable = null;
      tileShader = null;
      svgDrawable = null;
      userImage = rotated = tiled = false;

      bgColor = -5592406;

      if (defaultShader == null)
        defaultShader = new BitmapShader(
                BitmapFactory.decodeResource(TarotApp.getAppResources(), DrawableIds.defaultCloth),
                Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);

      HashMap<String, String> props = Assets.getEntry(assetId);
      if (props != null) {
        String path = props.get("path");
        String fileName = props.get("fileName");
        if (fileName != null && fileName.length() > 0) {
          int maxDim = (width > height ? width : height);
          // An integer quotient passed to loadDrawable; for example, a largest side of 1024 gives
          // 1 and a largest side of 600 gives 2.
          int scale = (int) (1365.0f / maxDim);
          clothDrawable = Assets.loadDrawable(path, fileName, false, scale);
          String tmp;
          tmp = props.get("rotate");
          // A flag counts as set only when it is "true" or "1"; any other value, or a missing one,
          // leaves it false.
          rotated = (tmp != null && (tmp.equals("true") || tmp.equals("1")));
          tmp = props.get("texture");
          tiled = (tmp != null && (tmp.equals("true") || tmp.equals("1")));
        }
        String tmp = props.get("user");
        // A user entry replaces any drawable loaded from fileName with user.jpg, and it never
        // rotates. userImage is set even when the file cannot be opened.
        if (tmp != null && (tmp.equals("true") || tmp.equals("1"))) {
          FileInputStream is = TarotApp.openInputFile("user.jpg");
          if (is != null) {
            clothDrawable = new BitmapDrawable(TarotApp.getAppResources(),
                    BitmapFactory.decodeStream(is));
            try {
              is.close();
            } catch (Exception e) {
            }
          }
          rotated = false;
          userImage = true;
        }
        fileName = props.get("tileName");
        if (fileName != null && fileName.length() > 0) {
          String path2x = fileName + (ViewUtils.density >= 1.7f ? "@2x" : "");
          Bitmap bm = Assets.loadBitmap(path, path2x + ".png");
          if (bm != null)
            tileShader = new BitmapShader(bm,
                    Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
        }
        fileName = props.get("svgFileName");
        if (fileName != null && fileName.length() > 0)
          svgDrawable = Assets.loadSVG(path, fileName);

        String strColor = props.get("color");
        if (strColor != null && strColor.length() > 0)
          bgColor = ViewUtils.parseHexColor(strColor);
      }
      return 0;
    }

    protected void onPostExecute(Integer result) {
      ClothView.this.clothDrawable = clothDrawable;
      ClothView.this.tileShader = tileShader;
      ClothView.this.svgDrawable = svgDrawable;
      ClothView.this.userImage = userImage;
      ClothView.this.rotated = rotated;
      ClothView.this.tiled = tiled;
      setBackgroundColor(bgColor);
      // The SVG is drawn through its Picture, so a software layer is used when one is present and
      // a hardware layer otherwise.
      setLayerType((svgDrawable != null ? View.LAYER_TYPE_SOFTWARE : View.LAYER_TYPE_HARDWARE), null);
      loading = false;
      if (width > 0 && height > 0)
        fitDrawable();
      invalidate();
    }
  }

  //----------------------------------------------------------------------------

  private synchronized void startLoad() {
    // Clearing needsLoad here means repeated size changes do not queue duplicate tasks.
    if (!needsLoad)
      return;
    loading = true;
    needsLoad = false;
    new TextureLoadTask().execute(0);
  }

  //----------------------------------------------------------------------------

  public synchronized void reload() {
    // Setting the flag first makes startLoad begin a new task every time, even when an earlier
    // load has already run.
    needsLoad = true;
    startLoad();
  }

  //----------------------------------------------------------------------------

  @Override
  protected void onDraw(Canvas canvas) {
    if (needsLoad || loading)
      return;

    if (userImage) {
      String userLabel = TarotApp.getAppResources().getString(ResourceIds.userClothLabel);
      paint.setColor(Color.BLACK);
      paint.setShader(null);
      // The label size scales with the width; for example, a width of 1024 gives a 100 px text,
      // placed one seventh of the height down.
      paint.setTextSize(width * 100.0f / 1024.0f);
      float textWidth = paint.measureText(userLabel);
      canvas.drawText(userLabel, (width - textWidth) / 2, height / 7, paint);
    }

    if (clothDrawable != null) {
      // Drawable, maybe with tiling
      if (tiled) {
        // The tile is drawn at a low alpha beneath a tiled image. The alpha is reset to 255
        // afterwards because the same paint is used for every draw.
        paint.setAlpha(18);
        paint.setShader(tileShader);
        canvas.drawRect(0, 0, width, height, paint);
        paint.setAlpha(255);
      } else if (tileShader != null) {
        paint.setShader(tileShader);
        canvas.drawRect(0, 0, width, height, paint);
      }

      if (swapped) {
        canvas.save();
        // A swapped image is drawn in the exchanged orientation and then turned a quarter turn
        // back into the view.
        canvas.rotate(90, width / 2, width / 2);
        canvas.translate((height - width) / 2.0f, (width - height) / 2.0f);
        clothDrawable.draw(canvas);
        canvas.restore();
      } else {
        clothDrawable.draw(canvas);
      }
    } else if (tileShader != null) {
      // Tiled background
      paint.setShader(tileShader);
      canvas.drawRect(0, 0, width, height, paint);
    } else {
      // Default background texture
      paint.setAlpha(18);
      paint.setShader(defaultShader);
      canvas.drawRect(0, 0, width, height, paint);
      paint.setAlpha(255);
    }
    if (svgDrawable != null) {
      RectF r = svgDrawable.getBounds();
      if (r == null)
        return;
      canvas.save();
      canvas.translate(inset / 2, inset / 2);
      // Each axis is scaled on its own, so the SVG's bounds stretch to fill the view less the
      // inset, even if that distorts its proportions.
      canvas.scale((width - inset) / (r.right - r.left), (height - inset) / (r.bottom - r.top));
      canvas.translate(-r.left, -r.top);
      svgDrawable.getPicture().draw(canvas);
      canvas.restore();
    }
  }

  //----------------------------------------------------------------------------

  @Override
  protected void onSizeChanged(int w, int h, int oldw, int oldh) {
    // The size stored here excludes padding, and every fit and draw uses it.
    width = w - getPaddingLeft() - getPaddingRight();
    height = h - getPaddingTop() - getPaddingBottom();
    if (needsLoad)
      startLoad();
    else
      fitDrawable();
  }

  //----------------------------------------------------------------------------

  public void setAssetID(String id) {
    if (assetId.equals(id))
      return;
    assetId = id;

    // The new colour is applied at once, so the view shows the new background while the load is
    // still running.
    HashMap<String, String> props = Assets.getEntry(id);
    String strColor = props != null ? props.get("color") : null;
    if (strColor != null && strColor.length() > 0)
      setBackgroundColor(ViewUtils.parseHexColor(strColor));

    needsLoad = true;
    // Without a size the load waits, and onSizeChanged starts it because needsLoad is set.
    if (width > 0 && height > 0)
      startLoad();
  }

}

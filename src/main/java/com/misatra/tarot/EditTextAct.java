/*
 * Edits or shows one text passed in by the caller, and hands the result back through the result
 * intent. The text sits in a full-height column; on large screens a card or image can sit to its
 * left, taking at most a third of the width. When the locked extra is set, a read-only TextView
 * with a fixed hint is used and no result is set. Otherwise an EditText limited in length is used,
 * and key, text and card index are returned when the user presses Back, Done or Up. The outer
 * layout records its measured size for the image view to use.
 */
package com.misatra.tarot;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.InputFilter;
import android.text.InputType;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.cards.CardDeck;
import app.cards.IdRes;
import app.cards.MenuRes;
import app.cards.ResourceIds;

import app.ui.ViewUtils;

public class EditTextAct extends Activity {
  private TextView textView;
  private String key;
  private ImageView imageView;
  private boolean locked;
  private Point imageSize;
  /**
   * -1 means no card. A non-negative value comes from the intent and is sent back in the result
   * even when no image is shown.
   */
  private int cardIndex = -1;
  /**
   * Written by the outer layout's onMeasure before its children are measured; the image view reads
   * them to cap its own size.
   */
  private int measuredWidth, measuredHeight;

  //----------------------------------------------------------------------------

  private void finishWithResult(boolean finish) {
    // A locked view sets no result, so the caller gets the default cancelled result with no data.
    if (!locked) {
      Intent i = new Intent();
      if (key != null)
        i.putExtra("com.misatra.tarot.key", key);
      i.putExtra("com.misatra.tarot.text", textView.getText().toString());
      if (cardIndex >= 0)
        i.putExtra("com.misatra.tarot.card", cardIndex);
      setResult(RESULT_OK, i);
    }
    if (finish)
      finish();
  }

  //----------------------------------------------------------------------------

  public void onBackPressed() {
    // The result must be set before super.onBackPressed finishes the activity, so false is passed
    // here and the finish is left to super.
    finishWithResult(false);
    super.onBackPressed();
  }

  //----------------------------------------------------------------------------

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    ViewUtils.initScreenSize(this);

    LinearLayout outerLayout = new LinearLayout(this) {
      protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        measuredWidth = MeasureSpec.getSize(widthMeasureSpec);
        measuredHeight = MeasureSpec.getSize(heightMeasureSpec);
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
      }
    };
    outerLayout.setBackgroundColor(Color.BLACK);

    imageView = new ImageView(this) {
      protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (imageSize != null) {
          // The image may use a third of the measured width and the full height. For example, a
          // 600x1000 image in 900x1200 has a limit of 300x1200; a containScale of 0.5 then gives
          // 300x500.
          Point maxSize = new Point(measuredWidth / 3, measuredHeight);
          float scale = ViewUtils.containScale(imageSize, maxSize);
          if (scale < 1) {
            maxSize.x = (int)(imageSize.x * scale + 0.5);
            maxSize.y = (int)(imageSize.y * scale + 0.5);
          } else
            maxSize = imageSize;
          setMeasuredDimension(maxSize.x, maxSize.y);
        } else {
          super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
      }
    };
    imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
    outerLayout.addView(imageView);

    final View spacer = new View(this);
    // Zero-sized until a bitmap is shown, so a text-only screen has no gap.
    spacer.setLayoutParams(new LinearLayout.LayoutParams(0, 0));
    outerLayout.addView(spacer);

    Intent i = getIntent();
    locked = i.getBooleanExtra("com.misatra.tarot.locked", false);
    textView = (locked ? new TextView(this) : new EditText(this));
    // The paper colour comes from the app's paperColor setting and applies in both modes.
    textView.setBackgroundColor(ViewUtils.parseColor(TarotApp.getStringSetting("paperColor")));
    // Width 1 with weight 1 takes the remaining width, at full height.
    LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(1,
        LinearLayout.LayoutParams.MATCH_PARENT);
    layoutParams.weight = 1;
    textView.setLayoutParams(layoutParams);
    textView.setGravity(Gravity.TOP | Gravity.LEFT);
    if (!locked) {
      textView.setImeOptions(EditorInfo.IME_ACTION_NONE);
      textView.setInputType(InputType.TYPE_CLASS_TEXT |
              InputType.TYPE_TEXT_FLAG_CAP_SENTENCES |
              InputType.TYPE_TEXT_FLAG_MULTI_LINE |
              InputType.TYPE_TEXT_FLAG_AUTO_CORRECT);
    }
    textView.setMaxLines(Integer.MAX_VALUE);
    textView.setHorizontallyScrolling(false);
    textView.setTransformationMethod(null);

    if (locked) {
      textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
      int space = ViewUtils.dpToPx(10);
      textView.setPadding(space, space / 2, space, space / 2);
    } else {
      InputFilter[] inputFilters = new InputFilter[1];
      // Caps typed or pasted text at 24576 characters; the text passed in the intent is not cut by
      // this filter.
      inputFilters[0] = new InputFilter.LengthFilter(24576);
      textView.setFilters(inputFilters);
    }
    outerLayout.addView(textView);
    setContentView(outerLayout);

    key = i.getStringExtra("com.misatra.tarot.key");
    String title = i.getStringExtra("com.misatra.tarot.title");
    if (title == null || title.length() < 1)
      title = "Editor";
    String text = i.getStringExtra("com.misatra.tarot.text");
    if (text == null)
      text = "";
    textView.setText(text);

    String hint;
    if (locked)
      hint = getString(ResourceIds.lockedHint);
    else
      hint = i.getStringExtra("com.misatra.tarot.hint");
    if (hint != null && hint.length() > 0)
      textView.setHint(hint);

    Bitmap bitmap = null;
    cardIndex = i.getIntExtra("com.misatra.tarot.card", -1);
    // The image is only loaded on large screens. A card index takes priority over a bitmap passed
    // in the intent, and the card is drawn from the current deck at 300 dp.
    if (ViewUtils.isLargeScreen) {
      if (cardIndex >= 0)
        bitmap = CardDeck.getCurrentDeck().getCardBitmap(cardIndex, ViewUtils.dpToPx(300));
      else
        bitmap = i.getParcelableExtra("com.misatra.tarot.image");
    }
    if (bitmap != null) {
      imageSize = new Point(bitmap.getWidth(), bitmap.getHeight());
      imageView.setImageBitmap(bitmap);
      spacer.setLayoutParams(new LinearLayout.LayoutParams(ViewUtils.dpToPx(4),
          LinearLayout.LayoutParams.MATCH_PARENT));
    }

    // The restore runs after setText, so text saved during an edit replaces the intent's original
    // text. Locked views save nothing, so they always show the intent's text.
    if (savedInstanceState != null) {
      Parcelable state = savedInstanceState.getParcelable("editor");
      if (state != null)
        textView.onRestoreInstanceState(state);
    }

    ActionBar ab = getActionBar();
    ab.setDisplayHomeAsUpEnabled(true);
    ab.setTitle(title);
  }

  //----------------------------------------------------------------------------

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    getMenuInflater().inflate(MenuRes.editText, menu);
    return true;
  }

  //----------------------------------------------------------------------------

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    switch (item.getItemId()) {
      // Done and Up both set the result and finish at once.
      case IdRes.done:
      case android.R.id.home:
        finishWithResult(true);
        return true;
      default:
        return super.onOptionsItemSelected(item);
    }
  }

  //----------------------------------------------------------------------------

  @Override
  protected void onPause() {
    super.onPause();
  }

  //----------------------------------------------------------------------------

  @Override
  public void onSaveInstanceState(Bundle savedInstanceState) {
    super.onSaveInstanceState(savedInstanceState);
    // Only the editable view's state, including its text, is kept across a restart.
    if (!locked)
      savedInstanceState.putParcelable("editor", textView.onSaveInstanceState());
  }

}

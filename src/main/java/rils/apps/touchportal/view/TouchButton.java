/*
 * Draws one button of a page grid as a LinearLayout that holds a gradient or solid colour layer,
 * an icon loaded through Fresco, a text label and, when needed, a surface view for animation
 * frames. fromJson reads the button's look from a JSON object, may replace it with a stored
 * snapshot for the same page and cell, and turns the grid column, row and spans into pixel margins
 * and size through PageInfo. The instance fields are shared state: recalculateMargins derives text
 * size, icon size and icon margin from the pixel size, and setText and setImageFile read those
 * values. For this reason the size must be set before the text, and the text before the image.
 * snapshot and applySnapshot copy the look to and from a ButtonSnapShot, and reDraw applies the
 * stored fields to the views again.
 */
package rils.apps.touchportal.view;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.text.SpannableStringBuilder;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.VideoView;

import androidx.annotation.Nullable;

import com.facebook.drawee.backends.pipeline.Fresco;
import com.facebook.drawee.controller.AbstractDraweeController;
import com.facebook.drawee.generic.RoundingParams;
import com.facebook.drawee.view.SimpleDraweeView;

import org.json.JSONException;
import org.json.JSONObject;

import rils.apps.touchportal.Api;
import rils.apps.touchportal.ButtonSizeInfo;
import rils.apps.touchportal.PageInfo;
import rils.apps.touchportal.R;
import rils.apps.touchportal.ToolUtil;
import rils.apps.touchportal.snapshot.ButtonSnapShot;
import rils.apps.touchportal.snapshot.SnapShotStore;

/**
 * The layout inflated in init is this view's only child, so the colour layer, icon and label found
 * in it are the views all later setters change.
 */
public class TouchButton extends LinearLayout {

    /**
     * Position codes 1 to 3 and alignment codes 4 to 6 do not overlap. The switches in setText and
     * setImageFile use them, and any other value matches no case there.
     */
    public static final int TEXT_POSITION_TOP = 1;
    public static final int TEXT_POSITION_MIDDLE = 2;
    public static final int TEXT_POSITION_BOTTOM = 3;
    public static final int TEXT_ALIGNMENT_LEFT = 4;
    public static final int TEXT_ALIGNMENT_CENTER = 5;
    public static final int TEXT_ALIGNMENT_RIGHT = 6;

    public static final String SETTING_PRESS_ANIMATION = "SETTING_PRESS_ANIMATION";
    /**
     * Press animation codes returned by getButtonAnimation and handled by the switch in
     * doAnimation.
     */
    public final static int PRESS_ANIM_NONE = 0;
    public final static int PRESS_ANIM_WOBBLE = 1;
    public final static int PRESS_ANIM_SHRINK = 2;
    public final static int PRESS_ANIM_SQUEEZY = 3;
    private int textPosition = TEXT_POSITION_MIDDLE;
    private FrameLayout backgroundColorLayout;
    private SimpleDraweeView backgroundImageview;
    private TextView frontTextview;
    private boolean useTextShadow = true;
    private boolean hasRoundedCorners = true;
    private String text;
    private int textColor = Color.WHITE;
    private boolean isIconStretched = false;
    private int backgroundColor;
    private int backgroundEndColor;
    private boolean isBackgroundTransparent = true;
    private int textAlignment = TEXT_ALIGNMENT_CENTER;
    private int squaredSize = 1;
    private String imageFilePath = "";
    private boolean shouldGrowFull = true;
    /**
     * Pixel offset of the icon from the top of the button, written by recalculateMargins and read
     * by setImageFile.
     */
    private int marginIconVerticalTop = 1;
    /**
     * Requested text size; -1 tells recalculateMargins to derive the size from the button width.
     */
    private int textSize = -1;
    /**
     * The text size actually passed to the label, recomputed on each recalculateMargins call.
     */
    private float calculatedTextSize = 1f;
    private Context context;
    /**
     * Icon edge in pixels, 0.67 of buttonSizeInfo.lowest() truncated to an int.
     */
    private int iconSize = 1;
    private RelativeLayout container;
    private AnimationSurfaceView animationView;
    /**
     * Grid column (x) and row (y) of the button, or (-1, -1) until fromJson sets them.
     */
    private Point buttonLocation = new Point(-1, -1);
    /**
     * Pixel width and height of the button, starting at 1 by 1 until updateButtonSizeInfo is
     * called.
     */
    private ButtonSizeInfo buttonSizeInfo = new ButtonSizeInfo(1, 1);
    private VideoView bgVideo;
    /**
     * Gradient direction code read by getShape: 1 is top to bottom, 2 is left to right, 3 is
     * top-left to bottom-right, and other values set no orientation.
     */
    private int backgroundDirection;

    public TouchButton(Context context) {
        super(context);
        init(context);
    }

    public TouchButton(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public TouchButton(Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    /**
     * startX and startY are the grid column and row. They position the button and key the snapshot
     * lookup, and when applySnapshots is false any stored snapshot is ignored.
     */
    public static TouchButton fromJson(Context context, JSONObject object, PageInfo pageInfo, int startX, int startY, boolean applySnapshots) {

        int backgroundColorStart = -1;
        String imageFileName = "";
        String title = "";
        int textColor = -1;
        int textSize = -1;
        int textPosition = TEXT_POSITION_MIDDLE;
        int textAlign = TEXT_ALIGNMENT_CENTER;
        boolean canStretchIcon = false;
        int backgroundColorEnd = 0;
        boolean transparantBackground = true;
        boolean isRounded = false;
        boolean putTextShadow = true;
        int backgroundDirection = 1;
        // Column span in x and row span in y, in grid cells; without span keys the button covers
        // one cell.
        Point buttonSizeOverride = new Point(1, 1);
        // Short keys take precedence over the long ones when both are present
        try {
            title = object.has(Api.KEY_PERF_TOUCHOBJECT_TITLE) ? object.getString(Api.KEY_PERF_TOUCHOBJECT_TITLE) : object.optString(Api.KEY_TOUCHOBJECT_TITLE, "");
            imageFileName = object.has(Api.KEY_PERF_TOUCHOBJECT_IMAGE_PATH) ? object.getString(Api.KEY_PERF_TOUCHOBJECT_IMAGE_PATH) : object.optString(Api.KEY_TOUCHOBJECT_IMAGE_PATH, "");
            backgroundColorStart = object.has(Api.KEY_TOUCHOBJECT_BACKGROUND_COLOR) ? object.getInt(Api.KEY_TOUCHOBJECT_BACKGROUND_COLOR) : -1;
            backgroundColorStart = object.has(Api.KEY_PERF_TOUCHOBJECT_BACKGROUND_COLOR) ? object.getInt(Api.KEY_PERF_TOUCHOBJECT_BACKGROUND_COLOR) : backgroundColorStart;
            backgroundColorEnd = object.has(Api.KEY_PERF_TOUCHOBJECT_BACKGROUND_ENDCOLOR) ? object.getInt(Api.KEY_PERF_TOUCHOBJECT_BACKGROUND_ENDCOLOR) : 0;
            backgroundDirection = object.has(Api.KEY_PERF_TOUCHOBJECT_BACKGROUND_DIRECTION) ? object.getInt(Api.KEY_PERF_TOUCHOBJECT_BACKGROUND_DIRECTION) : 1;
            textColor = object.has(Api.KEY_TOUCHOBJECT_TEXT_COLOR) ? object.getInt(Api.KEY_TOUCHOBJECT_TEXT_COLOR) : -1;
            textColor = object.has(Api.KEY_PERF_TOUCHOBJECT_TEXT_COLOR) ? object.getInt(Api.KEY_PERF_TOUCHOBJECT_TEXT_COLOR) : textColor;
            transparantBackground = object.has(Api.KEY_TOUCHOBJECT_BACKGROUND_IS_TRANSPARENT) ? object.getBoolean(Api.KEY_TOUCHOBJECT_BACKGROUND_IS_TRANSPARENT) : true;
            transparantBackground = object.has(Api.KEY_PERF_TOUCHOBJECT_BACKGROUND_IS_TRANSPARENT) ? object.getBoolean(Api.KEY_PERF_TOUCHOBJECT_BACKGROUND_IS_TRANSPARENT) : transparantBackground;
            canStretchIcon = object.has(Api.KEY_TOUCHOBJECT_IS_ICON_STRETCHED) ? object.getBoolean(Api.KEY_TOUCHOBJECT_IS_ICON_STRETCHED) : false;
            canStretchIcon = object.has(Api.KEY_PERF_TOUCHOBJECT_IS_ICON_STRETCHED) ? object.getBoolean(Api.KEY_PERF_TOUCHOBJECT_IS_ICON_STRETCHED) : canStretchIcon;
            if (object.has(Api.KEY_TOUCHOBJECT_TEXT_POSITION)) {
                textPosition = object.getInt(Api.KEY_TOUCHOBJECT_TEXT_POSITION);
            }
            if (object.has(Api.KEY_PERF_TOUCHOBJECT_TEXT_POSITION)) {
                textPosition = object.getInt(Api.KEY_PERF_TOUCHOBJECT_TEXT_POSITION);
            }
            // Alignment, text size and the shadow flag have only one key each, so when their key
            // is absent the defaults above stay in place.
            if (object.has(Api.KEY_PERF_TOUCHOBJECT_TEXT_ALIGNMENT)) {
                textAlign = object.getInt(Api.KEY_PERF_TOUCHOBJECT_TEXT_ALIGNMENT);
            }
            if (object.has(Api.KEY_PERF_TOUCHOBJECT_TEXT_SIZE)) {
                textSize = object.getInt(Api.KEY_PERF_TOUCHOBJECT_TEXT_SIZE);
            }
            putTextShadow = object.has(Api.KEY_PERF_TOUCHOBJECT_TEXT_USE_SHADOW) ? object.getBoolean(Api.KEY_PERF_TOUCHOBJECT_TEXT_USE_SHADOW) : true;

            isRounded = object.has(Api.KEY_TOUCHOBJECT_HAS_ROUNDED_CORNERS) ? object.getBoolean(Api.KEY_TOUCHOBJECT_HAS_ROUNDED_CORNERS) : false;
            isRounded = object.has(Api.KEY_PERF_TOUCHOBJECT_HAS_ROUNDED_CORNERS) ? object.getBoolean(Api.KEY_PERF_TOUCHOBJECT_HAS_ROUNDED_CORNERS) : isRounded;
            if (object.has(Api.KEY_TOUCHOBJECT_COLUMN_SPAN)) {
                buttonSizeOverride.x = object.getInt(Api.KEY_TOUCHOBJECT_COLUMN_SPAN);
            }
            if (object.has(Api.KEY_TOUCHOBJECT_ROW_SPAN)) {
                buttonSizeOverride.y = object.getInt(Api.KEY_TOUCHOBJECT_ROW_SPAN);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        TouchButton button = new TouchButton(context);
        button.setButtonLocation(startX, startY);
        if (applySnapshots) {
            // A snapshot found for this page and cell replaces each parsed attribute except the
            // shadow flag and the spans, which always come from the JSON.
            ButtonSnapShot snapshot = SnapShotStore.INSTANCE.getButtonSnapShot(pageInfo.getPageName(), startX, startY);
            if (snapshot != null) {
                title = snapshot.getTitle();
                textColor = snapshot.getTextColor();
                textPosition = snapshot.getTextPosition();
                textAlign = snapshot.getTextAlignment();
                textSize = snapshot.getTextSize();
                backgroundColorStart = snapshot.getBgColorStart();
                backgroundColorEnd = snapshot.getBgColorEnd();
                isRounded = snapshot.isRounded();
                transparantBackground = snapshot.isBgTransparent();
                imageFileName = snapshot.getIcon();
                canStretchIcon = snapshot.isIconStretched();
                backgroundDirection = snapshot.getBackgroundDirection();
            }
        }
        // Margins and size come from the grid helpers below, so the button's pixel position
        // depends only on its cell, its span and the page layout.
        int startPositionX = getCalculatedButtonStartX(startX, pageInfo);
        int startPositionY = getCalculatedButtonStartY(startY, pageInfo);
        int buttonSizeImportWidth = getCalculatedButtonWidth(buttonSizeOverride.x, pageInfo);
        int buttonSizeImportHeight = getCalculatedButtonHeight(buttonSizeOverride.y, pageInfo);
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(buttonSizeImportWidth, buttonSizeImportHeight);
        layoutParams.setMargins(startPositionX, startPositionY, 0, 0);
        button.setLayoutParams(layoutParams);
        button.setBackgroundDirection(backgroundDirection);
        button.setTextPosition(textPosition);
        button.setTextAlign(textAlign);
        button.setTextSize(textSize);
        button.setUseTextShadow(putTextShadow);
        // Margins and the text size are computed with the text size set above, before the text
        // is set. setImageFile at the end recomputes the margins once the text is known.
        button.updateButtonSizeInfo(buttonSizeImportWidth, buttonSizeImportHeight);
        // setText reads textPosition, textAlignment, calculatedTextSize and the shadow flag when it
        // is called, so it comes after their setters.
        button.setText(title, textColor);
        button.setCustomIconIsStretched(canStretchIcon);
        button.setCustomBackgroundIsTransparant(transparantBackground);
        button.setVisibility(VISIBLE);
        // Transparency and the rounding flag are stored before the shape is built.
        button.setRoundedCorners(isRounded);
        button.setCustomBackgroundColor(backgroundColorStart, backgroundColorEnd);
        // The stretch and rounding flags set above are read by setImageFile when it lays out the
        // icon and when it builds the rounding for it.
        button.setImageFile(Api.getIconPathByFilename(context, imageFileName));
        return button;
    }

    private void setButtonLocation(int x, int y) {
        buttonLocation.set(x, y);
    }

    /**
     * Returns the field itself, so changing the returned Point moves the stored location.
     */
    public Point getButtonLocation() {
        return buttonLocation;
    }

    /**
     * Only stores the value; it takes effect at the next recalculateMargins and setText.
     */
    public void setTextSize(int textSize) {
        this.textSize = textSize;
    }

    /**
     * The layout is inflated without a root and then added as a child, so its own layout params
     * are not taken from a parent at inflate time.
     */
    private void init(Context context) {
        View layout = inflate(getContext(), R.layout.touch_button, null);
        this.context = context;
        backgroundColorLayout = layout.findViewById(R.id.TouchButton_bgColor);
        backgroundImageview = layout.findViewById(R.id.TouchButton_bgImage);
        frontTextview = layout.findViewById(R.id.TouchButton_text);


        container = layout.findViewById(R.id.TouchButton_container);

        this.addView(layout);
    }

    /**
     * Changes only the stored size and the derived values; changeButtonSize also applies matching
     * layout params.
     */
    public void updateButtonSizeInfo(int width, int height) {
        buttonSizeInfo.setWidth(width);
        buttonSizeInfo.setHeight(height);
        recalculateMargins();
    }

    /**
     * With a 300 by 300 px button where 8 dp is 24 px, the automatic text size is 300 / 24 = 12.5.
     * If lowest() returns 300, iconSize is 201. With no text or middle text the margin is (300 -
     * 201) / 2 = 49. With top or bottom text it is (300 - 24 - 201 - 12.5) * 0.5 = 31.
     */
    private void recalculateMargins() {
        int padding = ToolUtil.dpToPixels(getContext(), 4);
        float calculatedHeight = buttonSizeInfo.getHeight() - (padding * 2);
        calculatedTextSize = textSize;
        if (textSize == -1) {
            calculatedTextSize = (float) buttonSizeInfo.getWidth() / ToolUtil.dpToPixels(getContext(), 8);
        }
        iconSize = (int) (buttonSizeInfo.lowest() * .67f);
        // Without text, or when the text is in the middle, the icon is centred over the full
        // height. Otherwise the icon and the text size are centred inside the height less 4 dp of
        // padding on each side.
        if (hasNoText() || textPosition == TEXT_POSITION_MIDDLE) {
            marginIconVerticalTop = (int) (((float) buttonSizeInfo.getHeight() - iconSize) / 2);
        } else {
            marginIconVerticalTop = (int) ((calculatedHeight - (iconSize + calculatedTextSize)) * 0.5f);
        }
    }


    public void setCustomBackgroundColor(int start, int end) {
        this.backgroundColor = start;
        this.backgroundEndColor = end;
        // The corner radius grows with the shorter side: if that side is 273 px, the radius equals
        // the TouchButton_corner_radius dimension, and a side of 546 px gives twice that.
        float divideDimen = buttonSizeInfo.getWidth() > buttonSizeInfo.getHeight() ? buttonSizeInfo.getHeight() : buttonSizeInfo.getWidth();
        float dividedCornerRadius = 273f / context.getResources().getDimension(R.dimen.TouchButton_corner_radius);
        float cornerRadius = divideDimen / dividedCornerRadius;
        // Reads the rounding flag, transparency flag and backgroundDirection from the fields, so
        // their setters must run before this method.
        if (!hasRoundedCorners) {
            cornerRadius = 0f;
        }
        Drawable bgDrawable = getShape(this.backgroundColor, this.backgroundEndColor, cornerRadius, this.backgroundDirection);
        if (backgroundColorLayout != null) {
            // The layer is made visible first so that an opaque background always shows after an
            // earlier call hid it.
            backgroundColorLayout.setVisibility(VISIBLE);
            backgroundColorLayout.setBackground(bgDrawable);
            if (isBackgroundTransparent) {
                backgroundColorLayout.setVisibility(INVISIBLE);
            }
        }
        // When both colours equal this fixed value, the layer is hidden whatever the transparency
        // flag says.
        if (start == -13684944 && end == -13684944) {
            backgroundColorLayout.setVisibility(INVISIBLE);
        }
    }

    public void setImageFile(String filepath) {
        // Margins are recomputed from the current text, so calling this after setText puts the
        // icon in the right place.
        recalculateMargins();
        imageFilePath = filepath;
        // An empty or null path only clears the current image; the layout steps below still run.
        if (imageFilePath == null || imageFilePath.trim().isEmpty()) {
            backgroundImageview.setImageDrawable(null);
        }
        if (!isIconStretched) {
            // With text at the top, the icon area grows by the top margin, and the bottom padding
            // below pushes the icon up by the same amount.
            int potentialTopMargin = 0;
            if (textPosition == TEXT_POSITION_TOP) {
                potentialTopMargin += marginIconVerticalTop;
            }
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, potentialTopMargin + iconSize);
            backgroundImageview.setScaleType(ImageView.ScaleType.FIT_CENTER);
            int tmpTextPosition = textPosition;
            // Without visible text the icon is placed as for middle text, whatever textPosition
            // holds.
            if (hasNoText()) {
                tmpTextPosition = TEXT_POSITION_MIDDLE;
            }
            switch (tmpTextPosition) {
                case TEXT_POSITION_TOP:
                    layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                    layoutParams.setMargins(0, 0, 0, 0);
                    backgroundImageview.setPadding(0, 0, 0, marginIconVerticalTop);
                    break;
                case TEXT_POSITION_MIDDLE:
                    layoutParams.setMargins(0, marginIconVerticalTop, 0, 0);
                    break;
                case TEXT_POSITION_BOTTOM:
                    layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                    layoutParams.setMargins(0, marginIconVerticalTop, 0, 0);
            }
            backgroundImageview.setLayoutParams(layoutParams);
        } else {
            // A stretched icon fills the whole container with no margin or padding.
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
            layoutParams.setMargins(0, 0, 0, 0);
            backgroundImageview.setLayoutParams(layoutParams);
            backgroundImageview.setPadding(0, 0, 0, 0);
            backgroundImageview.setScaleType(ImageView.ScaleType.FIT_CENTER);
        }
        // The image loads only for a non-empty path and an Activity context.
        if (imageFilePath != null &&
                !imageFilePath.isEmpty()) {
            if (context != null && context instanceof Activity) {
                // iconSize is an int, so this needs an icon of at least 2 px.
                if (iconSize > 1.1F) {
                    AbstractDraweeController controller = null;
                    // Uses the same corner radius formula as setCustomBackgroundColor, and applies
                    // it to the image only when the icon is stretched.
                    if (hasRoundedCorners) {
                        float divideDimen = buttonSizeInfo.getWidth() > buttonSizeInfo.getHeight() ? buttonSizeInfo.getHeight() : buttonSizeInfo.getWidth();
                        float dividedCornerRadius = 273f / context.getResources().getDimension(R.dimen.TouchButton_corner_radius);
                        float cornerRadius = divideDimen / dividedCornerRadius;
                        // A path containing ".gif" is played as an animation only when
                        // Api.isFullVersion is true; otherwise it loads like any other image.
                        if (imageFilePath.toLowerCase().contains(".gif") && Api.isFullVersion.get()) {
                            Log.e("TP", "setImageFile: " + Uri.parse(imageFilePath));
                            controller = Fresco.newDraweeControllerBuilder()
                                    .setUri("file://" + imageFilePath)
                                    .setAutoPlayAnimations(true)
                                    .build();
                            backgroundImageview.setController(controller);
                            if (isIconStretched) {
                                RoundingParams roundingParams = RoundingParams.fromCornersRadius(cornerRadius);
                                backgroundImageview.getHierarchy().setRoundingParams(roundingParams);
                                backgroundImageview.setScaleType(ImageView.ScaleType.FIT_CENTER);
                            }
                        } else {
                            controller = Fresco.newDraweeControllerBuilder()
                                    .setUri("file://" + imageFilePath)
                                    .build();
                            backgroundImageview.setController(controller);
                            if (isIconStretched) {
                                RoundingParams roundingParams = RoundingParams.fromCornersRadius(cornerRadius);
                                backgroundImageview.getHierarchy().setRoundingParams(roundingParams);
                                backgroundImageview.setScaleType(ImageView.ScaleType.FIT_CENTER);
                            }
                        }
                    } else {
                        if (imageFilePath.toLowerCase().contains(".gif") && Api.isFullVersion.get()) {
                            Log.e("TP", "setImageFile: " + Uri.parse(imageFilePath));
                            controller = Fresco.newDraweeControllerBuilder()
                                    .setUri("file://" + imageFilePath)
                                    .setAutoPlayAnimations(true)
                                    .build();
                            backgroundImageview.setController(controller);
                        } else {
                            controller = Fresco.newDraweeControllerBuilder()
                                    .setUri("file://" + imageFilePath)
                                    .build();
                            backgroundImageview.setController(controller);
                        }
                    }
                }
            }
        }
    }

    /**
     * A null text keeps the current text and shadow, and a null colour keeps the current colour.
     * Position, alignment and size are applied in both cases.
     */
    public void setText(String text, Integer color) {
        if (frontTextview == null) {
            return;
        }
        if (text != null) {
            this.text = text;
            frontTextview.setText(formatRichText(text));
            // A 10.6 radius black shadow with no offset draws a halo around the glyphs; a zero
            // radius removes it.
            if (useTextShadow) {
                frontTextview.setShadowLayer(10.6f, 0.0f, 0.0f, 0xff000000);
            } else {
                frontTextview.setShadowLayer(0.0f, 0.0f, 0.0f, 0xff000000);
            }
        }
        if (color != null) {
            this.textColor = color;
            frontTextview.setTextColor(color);
        }
        int gravity = Gravity.CENTER_HORIZONTAL;
        int paddingLeft = 0;
        int paddingRight = 0;
        // Left and right alignment add 8 dp of padding on that side; centre alignment keeps zero
        // padding.
        switch (textAlignment) {
            case TEXT_ALIGNMENT_LEFT:
                gravity = Gravity.START;
                paddingLeft = ToolUtil.dpToPixels(context, 8);
                break;
            case TEXT_ALIGNMENT_CENTER:
                break;
            case TEXT_ALIGNMENT_RIGHT:
                gravity = Gravity.END;
                paddingRight = ToolUtil.dpToPixels(context, 8);
                break;
        }
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        // Top and bottom text wrap their content and stick to that edge, while middle text fills
        // the container and centres vertically. Any other code leaves the label's layout params
        // and gravity unchanged.
        switch (textPosition) {
            case TEXT_POSITION_TOP:
                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                this.frontTextview.setLayoutParams(layoutParams);
                this.frontTextview.setGravity(gravity | Gravity.TOP);
                this.frontTextview.setPadding(paddingLeft, 1, paddingRight, 1);
                break;
            case TEXT_POSITION_MIDDLE:
                layoutParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
                this.frontTextview.setLayoutParams(layoutParams);
                this.frontTextview.setGravity(gravity | Gravity.CENTER_VERTICAL);
                this.frontTextview.setPadding(paddingLeft, 1, paddingRight, 1);
                break;
            case TEXT_POSITION_BOTTOM:
                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                this.frontTextview.setLayoutParams(layoutParams);
                this.frontTextview.setGravity(gravity | Gravity.BOTTOM);
                this.frontTextview.setPadding(paddingLeft, 1, paddingRight, 1);
                break;
        }
        // Uses the size from the last recalculateMargins; the one-argument TextView.setTextSize
        // reads the value in sp.
        this.frontTextview.setTextSize(calculatedTextSize);
    }

    private SpannableStringBuilder formatRichText(String text) {
        // Wraps the text with no spans, so the label shows it as plain text.
        return new SpannableStringBuilder(text);
    }


    public void setTextPosition(int textPosition) {
        this.textPosition = textPosition;
    }

    /**
     * Recomputes the derived sizes, then pushes every stored field back into the views; this is
     * how changes made by applySnapshot or the plain setters become visible.
     */
    public void reDraw() {
        recalculateMargins();
        reApplyElements();
        invalidate();
    }

    /**
     * The text comes before the image so setImageFile sees the current text when it centres the
     * icon. The last two calls store values the fields already hold.
     */
    private void reApplyElements() {
        setTextSize(textSize);
        setTextAlign(textAlignment);
        setText(text, textColor);
        setCustomBackgroundColor(backgroundColor, backgroundEndColor);
        setImageFile(imageFilePath);
        setCustomIconIsStretched(isIconStretched);
        setTextPosition(textPosition);
    }

    /**
     * Takes effect at the next setImageFile or reDraw.
     */
    public void setCustomIconIsStretched(boolean isStretched) {
        this.isIconStretched = isStretched;
    }

    /**
     * Read by setCustomBackgroundColor to hide the colour layer and by doAnimation to pick which
     * layers animate.
     */
    public void setCustomBackgroundIsTransparant(boolean isTransparant) {
        this.isBackgroundTransparent = isTransparant;
    }

    public boolean hasRoundedCorners() {
        return hasRoundedCorners;
    }

    /**
     * Takes effect at the next setCustomBackgroundColor or setImageFile call.
     */
    public void setRoundedCorners(boolean isRounded) {
        this.hasRoundedCorners = isRounded;
    }

    public boolean isUseTextShadow() {
        return useTextShadow;
    }

    public void setUseTextShadow(boolean useTextShadow) {
        this.useTextShadow = useTextShadow;
    }

    /**
     * Clears only the image and the label's gravity and padding; the stored fields stay as they
     * were.
     */
    public void clear() {
        backgroundImageview.setImageDrawable(null);
        frontTextview.setGravity(Gravity.CENTER);
        frontTextview.setPadding(0, 0, 0, 0);
    }

    /**
     * Always a two-colour gradient; passing the same colour for start and end gives a solid fill.
     */
    private Drawable getShape(int startColor, int endColor, float cornerRadius, int backgroundDirection) {
        GradientDrawable shape = new GradientDrawable();
        GradientDrawable.Orientation orientation;
        shape.setCornerRadius(cornerRadius);
        shape.setColors(new int[]{startColor, endColor});
        switch (backgroundDirection) {
            case 1:
                orientation = GradientDrawable.Orientation.TOP_BOTTOM;
                shape.setOrientation(orientation);
                break;
            case 2:
                orientation = GradientDrawable.Orientation.LEFT_RIGHT;
                shape.setOrientation(orientation);
                break;
            case 3:
                orientation = GradientDrawable.Orientation.TL_BR;
                shape.setOrientation(orientation);
                break;
        }
        return shape;
    }


    /**
     * The preference is read on each press, so a changed setting applies to the next press without
     * rebuilding the button.
     */
    public void doAnimation() {
        Animation animationType = null;
        switch (getButtonAnimation()) {
            case PRESS_ANIM_WOBBLE:
                animationType = AnimationUtils.loadAnimation(context, R.anim.test_anim);
                animationType.setInterpolator(new LinearInterpolator());
                // A repeat count of 2 makes the wobble run three times, 100 ms each.
                animationType.setRepeatCount(2);
                animationType.setDuration(100);
                break;
            case PRESS_ANIM_SHRINK:
                animationType = AnimationUtils.loadAnimation(context, R.anim.button_anim_shrink);
                animationType.setInterpolator(new AccelerateDecelerateInterpolator());
                animationType.setRepeatCount(0);
                animationType.setDuration(100);
                break;
            case PRESS_ANIM_SQUEEZY:
                // One Animation instance is started on the text and on one background layer: the
                // colour layer when the background is opaque, otherwise the icon. The early return
                // skips the shared start below.
                final Animation animation = AnimationUtils.loadAnimation(context, R.anim.button_anim_squeezy);
                animation.setInterpolator(new ButtonBounceInterpolator(0.2, 20));
                animation.setRepeatCount(0);
                animation.setDuration(2000);
                frontTextview.startAnimation(animation);
                if (!isBackgroundTransparent) {
                    backgroundColorLayout.startAnimation(animation);
                } else {
                    backgroundImageview.startAnimation(animation);
                }
                return;
        }
        // For wobble and shrink, the icon and text always animate and the colour layer animates
        // only when it is opaque; for none, nothing is started.
        if (animationType != null) {
            backgroundImageview.startAnimation(animationType);
            frontTextview.startAnimation(animationType);
            if (!isBackgroundTransparent) {
                backgroundColorLayout.startAnimation(animationType);
            }
        }
    }

    private int getButtonAnimation() {
        // Matching is exact and case-sensitive, so a missing key or any other value gives
        // PRESS_ANIM_NONE.
        String pressAnimationSetting = PreferenceManager.getDefaultSharedPreferences(context).getString("Settings_press_animation", "");
        if (pressAnimationSetting.equals("Wobble")) {
            return PRESS_ANIM_WOBBLE;
        }
        if (pressAnimationSetting.equals("Shrink")) {
            return PRESS_ANIM_SHRINK;
        }
        if (pressAnimationSetting.equals("Squeezy")) {
            return PRESS_ANIM_SQUEEZY;
        }
        return PRESS_ANIM_NONE;
    }

    /**
     * Holds the last non-null text given to setText, applySnapshot or reset.
     */
    public String getTitle() {
        return text;
    }

    public ButtonSnapShot snapshot() {
        String iconFileName = imageFilePath;
        // Only the part from the last slash on is kept, slash included: "/a/b/icon.png" becomes
        // "/icon.png". A path whose only slash is at index 0 is kept whole, and an empty path
        // stays empty.
        if (!iconFileName.isEmpty()) {
            int lastSlash = imageFilePath.lastIndexOf("/");
            if (lastSlash > 0) {
                iconFileName = imageFilePath.substring(lastSlash);
            }
        }

        return new ButtonSnapShot(text, textColor, textPosition, textAlignment, textSize, backgroundColor, backgroundEndColor, iconFileName, hasRoundedCorners, isIconStretched, isBackgroundTransparent, backgroundDirection);
    }

    /**
     * Only assigns fields; the views change at the next reDraw. The shadow flag, pixel size and
     * grid location are left as they are.
     */
    public void applySnapshot(ButtonSnapShot snapshot) {
        // The stored icon name is turned back into a path with the same Api call fromJson uses.
        text = snapshot.getTitle();
        textColor = snapshot.getTextColor();
        textPosition = snapshot.getTextPosition();
        textAlignment = snapshot.getTextAlignment();
        textSize = snapshot.getTextSize();
        backgroundColor = snapshot.getBgColorStart();
        backgroundEndColor = snapshot.getBgColorEnd();
        hasRoundedCorners = snapshot.isRounded();
        isBackgroundTransparent = snapshot.isBgTransparent();
        imageFilePath = Api.getIconPathByFilename(context, snapshot.getIcon());
        isIconStretched = snapshot.isIconStretched();
        backgroundDirection = snapshot.getBackgroundDirection();
    }

    private boolean hasNoText() {
        // Whitespace-only text counts as no text, so the icon is centred as if the label were
        // empty.
        return text == null || text.trim().isEmpty();
    }

    public void setTextAlign(int textAlign) {
        textAlignment = textAlign;
    }

    public void setBackgroundDirection(int backgroundDirection) {
        this.backgroundDirection = backgroundDirection;
    }

    /**
     * With a 100 px button, 10 px spacing, 5 px field margin and column 2, the start is 2 * 110 +
     * 5 = 225. With grouping, 4 columns and a 600 px page, the grid is 110 * 4 + 10 = 450 wide,
     * the offset is (600 - 450) / 2 - 5 = 70, and the start is 295.
     */
    private static int getCalculatedButtonStartX(int startX, PageInfo pageInfo) {
        int groupOffset = 0;
        if (pageInfo.shouldGroupButtons()) {
            int groupSetWidth = (pageInfo.getButtonSizeHorizontalWithoutSpace() + pageInfo.getHorizontalButtonSpace()) * pageInfo.getColumns() + pageInfo.getHorizontalButtonSpace();
            groupOffset = (pageInfo.getWidth() - groupSetWidth) / 2 - pageInfo.getFieldMargin();
        }
        return (startX * (pageInfo.getButtonSizeHorizontalWithoutSpace() + pageInfo.getHorizontalButtonSpace()) + pageInfo.getFieldMargin() + groupOffset);
    }

    /**
     * With a 100 px button, 10 px spacing, 5 px margin, 3 rows, a 400 px page and row 1, grouping
     * gives a grid of 330, an offset of (400 - 330 + 10) / 2 - 5 = 35, and a start of 110 + 5 + 35
     * = 150.
     */
    private static int getCalculatedButtonStartY(int startY, PageInfo pageInfo) {
        int groupOffset = 0;
        if (pageInfo.shouldGroupButtons()) {
            int groupSetHeight = (pageInfo.getButtonSizeVerticalWithoutSpace() + pageInfo.getVerticalButtonSpace()) * pageInfo.getRows();
            groupOffset = (pageInfo.getHeight() - groupSetHeight + pageInfo.getVerticalButtonSpace()) / 2 - pageInfo.getFieldMargin();
        }
        return (startY * (pageInfo.getButtonSizeVerticalWithoutSpace() + pageInfo.getVerticalButtonSpace()) + pageInfo.getFieldMargin() + groupOffset);
    }

    /**
     * The first cell adds the base width and each extra spanned column adds a full cell step: with
     * base 100 and step 110, a span of 3 gives 100 + 2 * 110 = 320. With grouping, the step is the
     * smaller of the horizontal and vertical maximums.
     */
    private static int getCalculatedButtonWidth(int overrideX, PageInfo pageInfo) {
        int calculatedButtonSizeImportWidth = pageInfo.getButtonSizeHorizontalWithoutSpace() + (overrideX - 1) * pageInfo.getMaxButtonSizeHorizontal();
        if (pageInfo.shouldGroupButtons()) {
            int width = Math.min(pageInfo.getMaxButtonSizeHorizontal(), pageInfo.getMaxButtonSizeVertical());
            calculatedButtonSizeImportWidth = pageInfo.getButtonSizeHorizontalWithoutSpace() + (overrideX - 1) * width;
        }
        return calculatedButtonSizeImportWidth;
    }

    /**
     * Same as the width, for rows: each extra spanned row adds one step, and with grouping the
     * step is the smaller of the two maximums.
     */
    private static int getCalculatedButtonHeight(int overrideY, PageInfo pageInfo) {
        int calculatedButtonSizeImportHeight = pageInfo.getButtonSizeVerticalWithoutSpace() + (overrideY - 1) * pageInfo.getMaxButtonSizeVertical();
        if (pageInfo.shouldGroupButtons()) {
            int height = Math.min(pageInfo.getMaxButtonSizeHorizontal(), pageInfo.getMaxButtonSizeVertical());
            calculatedButtonSizeImportHeight = pageInfo.getButtonSizeVerticalWithoutSpace() + (overrideY - 1) * height;
        }
        return calculatedButtonSizeImportHeight;
    }


    /**
     * Column, row, width and height are grid cells and spans. The derived sizes are recomputed,
     * but the label and icon keep their old layout until reDraw, and buttonLocation is not
     * updated.
     */
    public void changeButtonSize(int column, int row, int width, int height, PageInfo pageInfo) {
        int margin_x = getCalculatedButtonStartX(column, pageInfo);
        int margin_y = getCalculatedButtonStartY(row, pageInfo);
        int buttonWidth = getCalculatedButtonWidth(width, pageInfo);
        int buttonHeight = getCalculatedButtonHeight(height, pageInfo);
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(buttonWidth, buttonHeight);
        layoutParams.setMargins(margin_x, margin_y, 0, 0);
        updateButtonSizeInfo(buttonWidth, buttonHeight);
        setLayoutParams(layoutParams);
    }

    /**
     * Background colours, text position, alignment and size are kept. The transparency flag set
     * here hides the colour layer only at the next setCustomBackgroundColor or reDraw.
     */
    public void reset() {
        text = "";
        textColor = Color.WHITE;
        isIconStretched = false;
        isBackgroundTransparent = true;
        imageFilePath = "";
        setText(text, textColor);
        setImageFile(imageFilePath);
    }

    /**
     * Sets the image straight on the view without going through setImageFile, so imageFilePath and
     * the icon layout stay as they were.
     */
    public void updateImageFast(String base64Image) {
        Uri backgroundUrl = Uri.parse("data:image/png;base64,\n" + base64Image);
        backgroundImageview.setImageURI(backgroundUrl);
    }

    /**
     * The first call creates and inserts the layer and passes it the image. Later calls update the
     * existing layer.
     */
    public void updateAnimationLayer(String base64Image) {
        if (animationView != null) {
            animationView.updateImage(base64Image);
        } else {
            // The layer is created only on the first call and then reused, which keeps a single
            // surface in the container.
            animationView = new AnimationSurfaceView(context);
            animationView.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
            animationView.setWillNotDraw(false);
            // Z-order on top draws the surface above the window, and the transparent pixel format
            // lets the button show through pixels the frames leave empty.
            animationView.setZOrderOnTop(true);
            animationView.getHolder().setFormat(PixelFormat.TRANSPARENT);
            // Index 1 puts the surface right after the container's first child, so any later
            // children stay above it in drawing order.
            container.addView(animationView, 1);
            animationView.updateImage(base64Image);
        }

    }
}

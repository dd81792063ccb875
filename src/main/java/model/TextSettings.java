/*
 * A mutable set of drawing settings whose defaults are set where the fields are declared. It
 * covers font style, colour, size and position, alignment, shadow, image adjustments and the
 * background image. copyFrom overwrites every field from another instance, so a caller can keep a
 * working copy and restore it. Setters store values as given, with no range checks.
 */
package model;

/**
 * How the text is drawn on the image. Sizes and positions are in percent of the image: text size
 * and positionY of its height, positionX and text width of its width. Colour is kept as the
 * string that tools.Util.parseColor reads.
 */
public class TextSettings {
    private String font;
    private boolean bold;
    private boolean italic;
    private boolean refBold;
    private boolean refItalic;
    /**
     * Stored as "#AARRGGBB", the form setColor writes; the default is opaque white.
     */
    private String color = "#FFFFFFFF";
    private float textSize = 8;
    private int spacing = 0;
    /**
     * With positionX 10 and textWidth 80 the text box spans 10 to 90 percent of the image width,
     * leaving equal margins.
     */
    private float positionX = 10;
    /**
     * Per Alignment, this places the top of the text only when verticalAlign is NONE.
     */
    private float positionY = 0;
    private float textWidth = 80;
    private TextAlign textAlign = TextAlign.CENTER;
    private Alignment verticalAlign = Alignment.CENTER;
    private int lightness = 50;
    private float opacity = 0;
    private ShadowType shadowType = ShadowType.NONE;
    private float shadowStrength = .1f;
    private int refTextScale = 70;
    /**
     * hue, saturation, contrast and cornerRadius start at 0; hasImageAdjustments treats all three
     * colour values at 0 as no change.
     */
    private int hue;
    private int saturation;
    private int contrast;
    private int cornerRadius;
    /**
     * Stays ASSETS even while imagePath is null; hasImage, not the source, tells whether an image
     * is set.
     */
    private ImageSource imageSource = ImageSource.ASSETS;
    private String imagePath;
    /**
     * 0 until the caller sets them; nothing here derives them from the image file.
     */
    private int imageWidth;
    private int imageHeight;

    /**
     * Assigns each of the 26 fields. All of them are primitives, enums or strings, so the two
     * objects share no mutable state afterwards. A field added to the class must be added here
     * too, or copies keep its default.
     */
    public void copyFrom(TextSettings other) {
        font = other.font;
        bold = other.bold;
        italic = other.italic;
        refBold = other.refBold;
        refItalic = other.refItalic;
        color = other.color;
        textSize = other.textSize;
        spacing = other.spacing;
        positionX = other.positionX;
        positionY = other.positionY;
        textWidth = other.textWidth;
        textAlign = other.textAlign;
        verticalAlign = other.verticalAlign;
        lightness = other.lightness;
        opacity = other.opacity;
        shadowType = other.shadowType;
        shadowStrength = other.shadowStrength;
        refTextScale = other.refTextScale;
        hue = other.hue;
        saturation = other.saturation;
        contrast = other.contrast;
        cornerRadius = other.cornerRadius;
        imageSource = other.imageSource;
        imagePath = other.imagePath;
        imageWidth = other.imageWidth;
        imageHeight = other.imageHeight;
    }

    public String getFont() {
        return font;
    }

    public void setFont(String font) {
        this.font = font;
    }

    public boolean isBold() {
        return bold;
    }

    public void setBold(boolean bold) {
        this.bold = bold;
    }

    public boolean isItalic() {
        return italic;
    }

    public void setItalic(boolean italic) {
        this.italic = italic;
    }

    public boolean isRefBold() {
        return refBold;
    }

    public void setRefBold(boolean refBold) {
        this.refBold = refBold;
    }

    public boolean isRefItalic() {
        return refItalic;
    }

    public void setRefItalic(boolean refItalic) {
        this.refItalic = refItalic;
    }

    public String getColor() {
        return color;
    }

    /**
     * Formats the ARGB int as eight upper-case hex digits. Negative ints print as their unsigned
     * bits, so 0xFF000000 (opaque black, a negative int) becomes "#FF000000".
     */
    public void setColor(int color) {
        this.color = String.format("#%08X", color);
    }

    public float getTextSize() {
        return textSize;
    }

    /**
     * The unit is not stored; the number is kept as given.
     */
    public void setTextSize(UnitType unit, float textSize) {
        this.textSize = textSize;
    }

    public int getSpacing() {
        return spacing;
    }

    /**
     * As with setTextSize, only the number is kept.
     */
    public void setSpacing(UnitType unit, int spacing) {
        this.spacing = spacing;
    }

    public float getPositionX() {
        return positionX;
    }

    public void setPositionX(float positionX) {
        this.positionX = positionX;
    }

    public float getPositionY() {
        return positionY;
    }

    /**
     * As with setTextSize, only the number is kept.
     */
    public void setPositionY(UnitType unit, float positionY) {
        this.positionY = positionY;
    }

    public float getTextWidth() {
        return textWidth;
    }

    public void setTextWidth(float textWidth) {
        this.textWidth = textWidth;
    }

    public TextAlign getTextAlign() {
        return textAlign;
    }

    public void setTextAlign(TextAlign textAlign) {
        this.textAlign = textAlign;
    }

    public Alignment getVerticalAlign() {
        return verticalAlign;
    }

    public void setVerticalAlign(Alignment verticalAlign) {
        this.verticalAlign = verticalAlign;
    }

    public int getLightness() {
        return lightness;
    }

    public void setLightness(int lightness) {
        this.lightness = lightness;
    }

    public float getOpacity() {
        return opacity;
    }

    public void setOpacity(float opacity) {
        this.opacity = opacity;
    }

    public ShadowType getShadowType() {
        return shadowType;
    }

    public void setShadowType(ShadowType shadowType) {
        this.shadowType = shadowType;
    }

    public float getShadowStrength() {
        return shadowStrength;
    }

    public void setShadowStrength(float shadowStrength) {
        this.shadowStrength = shadowStrength;
    }

    public int getRefTextScale() {
        return refTextScale;
    }

    public void setRefTextScale(int refTextScale) {
        this.refTextScale = refTextScale;
    }

    public int getHue() {
        return hue;
    }

    public void setHue(int hue) {
        this.hue = hue;
    }

    public int getSaturation() {
        return saturation;
    }

    public void setSaturation(int saturation) {
        this.saturation = saturation;
    }

    public int getContrast() {
        return contrast;
    }

    public void setContrast(int contrast) {
        this.contrast = contrast;
    }

    /**
     * True when any of the three is non-zero; for example hue 0, saturation 0 and contrast -5 give
     * true. cornerRadius is not counted.
     */
    public boolean hasImageAdjustments() {
        return hue != 0 || saturation != 0 || contrast != 0;
    }

    public int getCornerRadius() {
        return cornerRadius;
    }

    public void setCornerRadius(int cornerRadius) {
        this.cornerRadius = cornerRadius;
    }

    /**
     * Sets the source and the path together, so a path is never paired with a stale source; a null
     * path makes hasImage false.
     */
    public void setImage(ImageSource imageSource, String imagePath) {
        this.imageSource = imageSource;
        this.imagePath = imagePath;
    }

    public boolean hasImage() {
        return imagePath != null;
    }

    public ImageSource getImageSource() {
        return imageSource;
    }

    public String getImagePath() {
        return imagePath;
    }

    public int getImageWidth() {
        return imageWidth;
    }

    public void setImageWidth(int imageWidth) {
        this.imageWidth = imageWidth;
    }

    public int getImageHeight() {
        return imageHeight;
    }

    public void setImageHeight(int imageHeight) {
        this.imageHeight = imageHeight;
    }
}

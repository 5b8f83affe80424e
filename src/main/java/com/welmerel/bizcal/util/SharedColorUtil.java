/*
 * Picks readable text colors and adjusts colors for contrast. Contrast is a ratio of relative
 * luminances. findMinimumAlpha binary-searches the lowest alpha at which white or black text
 * reaches a target ratio. The readable-color methods step a color's saturation and value in HSV
 * until the text-color test flips. The remaining methods darken or lighten colors by scaling
 * channels, and nothing here keeps state.
 */
package com.welmerel.bizcal.util;

import android.graphics.Color;

public abstract class SharedColorUtil {
    /**
     * Returns -1 when even the opaque foreground misses the ratio. Otherwise it halves the alpha
     * range [0, 255] while its width exceeds 10, for at most 11 steps, and returns the upper
     * bound, the lowest tested alpha that met the ratio. For example, if 127 passes and 63 fails,
     * the range narrows to 63..127.
     */
    private static int findMinimumAlpha(int foreground, int background, double minContrastRatio) {
        if (calculateContrast(modifyAlpha(foreground, 255), background) < minContrastRatio) {
            return -1;
        } else {
            int numIterations = 0;
            int minAlpha = 0;
            int maxAlpha = 255;

            for (; numIterations <= 10 && maxAlpha - minAlpha > 10; ++numIterations) {
                int testAlpha = (minAlpha + maxAlpha) / 2;
                if (calculateContrast(modifyAlpha(foreground, testAlpha), background) < minContrastRatio) {
                    minAlpha = testAlpha;
                } else {
                    maxAlpha = testAlpha;
                }
            }

            return maxAlpha;
        }
    }

    /**
     * Weights the channels 0.299, 0.587 and 0.114; a darkness of 0.5 or more counts as dark. So
     * gray 127 is dark (0.502) and gray 128 is not (0.498).
     */
    public static boolean isColorDark(int color) {
        double darkness = 1.0D - (0.299D * Color.red(color) + 0.587D * Color.green(color) + 0.114D * Color.blue(color)) / 255.0D;
        return !(darkness < 0.5D);
    }

    /**
     * A translucent foreground is composited over the background first. The ratio is the larger
     * over the smaller luminance, each plus 0.05, so it runs from 1 to 21; white on black gives
     * 1.05 / 0.05 = 21.
     */
    private static double calculateContrast(int foreground, int background) {
        if (Color.alpha(foreground) < 255) {
            foreground = compositeColors(foreground, background);
        }

        double luminance1 = calculateLuminance(foreground) + 0.05D;
        double luminance2 = calculateLuminance(background) + 0.05D;
        return Math.max(luminance1, luminance2) / Math.min(luminance1, luminance2);
    }

    private static int compositeColors(int foreground, int background) {
        // bgAlpha is read from the foreground and fgAlpha from the background. Each channel mixes
        // the foreground by its alpha with the background by its own alpha times the foreground's
        // remaining share. calculateLuminance later reads only the red, green and blue channels of
        // the result.
        float bgAlpha = (float) Color.alpha(foreground) / 255.0F;
        float fgAlpha = (float) Color.alpha(background) / 255.0F;
        float a = (bgAlpha + fgAlpha) * (1.0F - bgAlpha);
        float r = (float) Color.red(foreground) * bgAlpha + (float) Color.red(background) * fgAlpha * (1.0F - bgAlpha);
        float g = (float) Color.green(foreground) * bgAlpha + (float) Color.green(background) * fgAlpha * (1.0F - bgAlpha);
        float b = (float) Color.blue(foreground) * bgAlpha + (float) Color.blue(background) * fgAlpha * (1.0F - bgAlpha);
        return Color.argb((int) a, (int) r, (int) g, (int) b);
    }

    /**
     * Relative luminance as defined by WCAG: each channel is linearized from sRGB and weighted
     * 0.2126, 0.7152 and 0.0722, giving 0 for black and 1 for white.
     */
    private static double calculateLuminance(int color) {
        double red = (double) Color.red(color) / 255.0D;
        if (red < 0.03928D) {
            red /= 12.92D;
        } else {
            red = Math.pow((red + 0.055D) / 1.055D, 2.4D);
        }

        double green = (double) Color.green(color) / 255.0D;
        if (green < 0.03928D) {
            green /= 12.92D;
        } else {
            green = Math.pow((green + 0.055D) / 1.055D, 2.4D);
        }

        double blue = (double) Color.blue(color) / 255.0D;
        if (blue < 0.03928D) {
            blue /= 12.92D;
        } else {
            blue = Math.pow((blue + 0.055D) / 1.055D, 2.4D);
        }

        return 0.2126D * red + 0.7152D * green + 0.0722D * blue;
    }

    public static int getTextColorForBackground(int background) {
        return getTextColorForBackground(background, 10);
    }

    /**
     * Checks RGB only, so translucent white text still counts as white; the result is false only
     * for white.
     */
    public static boolean isTextColorOnColoredBgBlack(int background) {
        int textColor = getTextColorForBackground(background);
        return Color.red(textColor) != 255 || Color.green(textColor) != 255 || Color.blue(textColor) != 255;
    }

    /**
     * As ARGB ints, -1 is opaque white and -16777216 is opaque black. A non-opaque background gets
     * white. Otherwise white at its minimum alpha is preferred, then black at its minimum alpha,
     * then plain white if neither reaches the ratio.
     */
    private static int getTextColorForBackground(int background, int minTextContrast) {
        if (Color.alpha(background) != 255) {
            return -1;
        } else {
            int textAlpha = findMinimumAlpha(-1, background, minTextContrast);
            if (textAlpha >= 0) {
                return modifyAlpha(-1, textAlpha);
            } else {
                textAlpha = findMinimumAlpha(-16777216, background, minTextContrast);
                return textAlpha >= 0 ? modifyAlpha(-16777216, textAlpha) : -1;
            }
        }
    }

    /**
     * Returns opaque white or black with no alpha adjustment, using a ratio of 10. White wins
     * whenever it reaches the ratio and is also the fallback.
     */
    public static int getStatusbarIconColor(int background){
        int textAlpha = findMinimumAlpha(-1, background, 10);
        if (textAlpha >= 0) {
            return -1;
        } else {
            textAlpha = findMinimumAlpha(-16777216, background, 10);
            return textAlpha >= 0 ? -16777216 : -1;
        }
    }

    public static int getReadableColorOnColorizedDay(Integer bgColor, int fgColor, float minRecommendedContrast, boolean ensureNoFailureOfContrast) {
        // Changes fgColor only when a background is given and the contrast is at or below the
        // minimum. With ensureNoFailureOfContrast, a second pass runs if the contrast is still
        // strictly below it.
        if (bgColor != null && calculateContrast(fgColor, bgColor) <= (double) minRecommendedContrast) {

            boolean isBgDark = isColorDark(bgColor);
            if (isBgDark) {
                fgColor = getReadableColorOnBlackBG(fgColor);
            } else {
                fgColor = getReadableColorOnWhiteBG(fgColor);
            }

            if(ensureNoFailureOfContrast && calculateContrast(fgColor, bgColor) < (double) minRecommendedContrast) {
                if (isBgDark) {
                    fgColor = getReadableColorOnBlackBG(fgColor);
                } else {
                    fgColor = getReadableColorOnWhiteBG(fgColor);
                }
            }
        }
        return fgColor;
    }

    /**
     * Darkens the color: each step adds 0.1 saturation and removes 0.1 value, clamped to [0, 1],
     * for up to 3 steps. It stops once white text is chosen for the result. At least one step
     * always applies, and the last result is returned even if the test never passes.
     */
    public static int getReadableColorOnWhiteBG(int fgColor) {
        float[] hsv = new float[3];
        Color.colorToHSV(fgColor, hsv);
        boolean conditionFullfilled = false;
        for (int i =0; !conditionFullfilled && i < 3; i++) {
            conditionFullfilled = true;
            hsv[1] += 0.1F; //Saturation
            hsv[2] -= 0.1F; //Value
            hsv[1] = Math.min(hsv[1], 1.0F);
            hsv[2] = Math.max(hsv[2], 0.0F);
            int textColorForCalendar = getTextColorForBackground(Color.HSVToColor(hsv));
            if (Color.red(textColorForCalendar) != 255 || Color.green(textColorForCalendar) != 255 || Color.blue(textColorForCalendar) != 255) {
                conditionFullfilled = false;
            }
        }
        return Color.HSVToColor(hsv);
    }

    /**
     * Lightens the color for a dark background, testing with a ratio of 5. The first trial step is
     * -0.1 saturation and +0.1 value. If black text is already chosen for that trial color, the
     * original fgColor is returned unchanged.
     */
    public static int getReadableColorOnBlackBG(int fgColor) {
        float[] hsv = new float[3];
        Color.colorToHSV(fgColor, hsv);
        hsv[1] -= 0.1; //Saturation
        hsv[2] += 0.1; //Value
        int textColorForCalendar = getTextColorForBackground(Color.HSVToColor(hsv), 5);
        if (Color.red(textColorForCalendar) == 255 && Color.green(textColorForCalendar) == 255 && Color.blue(textColorForCalendar) == 255) {
            boolean conditionFullfilled = false;
            // Takes up to 8 more steps of 0.06, clamped to [0, 1], until white text is no longer
            // chosen, then takes the trial 0.1 back. The net shift is therefore the 0.06 steps;
            // for example, 3 steps lower saturation by 0.18 when nothing was clamped.
            for (int i = 0; !conditionFullfilled && i < 8; i++) {
                conditionFullfilled = true;
                hsv[1] -= 0.06F; //Saturation
                hsv[2] += 0.06F; //Value
                hsv[1] = Math.max(hsv[1], 0.0F);
                hsv[2] = Math.min(hsv[2], 1.0F);
                textColorForCalendar = getTextColorForBackground(Color.HSVToColor(hsv), 5);
                if (Color.red(textColorForCalendar) == 255 && Color.green(textColorForCalendar) == 255 && Color.blue(textColorForCalendar) == 255) {
                    conditionFullfilled = false;
                }
            }
            hsv[1] += 0.1; //Saturation
            hsv[2] -= 0.1; //Value
            fgColor = Color.HSVToColor(hsv);
        }
        return fgColor;
    }

    public static int getDarkerCalendarColor(int calendarColor) {
        // Scales each channel by 121/255 with integer division and drops alpha; for example, 200
        // becomes 94.
        return Color.rgb(Color.red(calendarColor) * 121 / 255, Color.green(calendarColor) * 121 / 255, Color.blue(calendarColor) * 121 / 255);
    }

    public static int getDarkerColor(int calendarColor, int factor) {
        // Same scaling with a factor the caller gives; a factor of 255 keeps the channels, and the
        // result is always opaque.
        return Color.rgb(Color.red(calendarColor) * factor / 255, Color.green(calendarColor) * factor / 255, Color.blue(calendarColor) * factor / 255);
    }

    /**
     * Moves each channel toward 255 by fraction while keeping alpha, as c * (1 - f) + 255 * f
     * truncated; for example, red 100 with fraction 0.5 gives 177.
     */
    public static int getLighterCalendarColor(int calendarColor, float fraction) {
        return Color.argb(Color.alpha(calendarColor),
                (int) (((float) Color.red(calendarColor) * (1f-fraction) / 255f + fraction)*255f),
                (int) (((float) Color.green(calendarColor) * (1f-fraction) / 255f + fraction)*255f),
                (int) (((float) Color.blue(calendarColor) * (1f-fraction) / 255f + fraction)*255f));
    }

    /**
     * Keeps the low 24 RGB bits and puts alpha in the top byte; for example, modifyAlpha(-1, 128)
     * is 0x80FFFFFF.
     */
    private static int modifyAlpha(int color, int alpha) {
        return (color & 16777215) | (alpha << 24);
    }
}

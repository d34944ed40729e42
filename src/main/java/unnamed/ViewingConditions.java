/*
 * Immutable set of color-appearance parameters, with one shared DEFAULT built once in the static
 * initializer. DEFAULT comes from ColorMath's white point, its TO_RGB matrix and the background
 * luminance. The white point is turned into RGB, an adaptation degree and a luminance factor are
 * computed from the adapting luminance, and these give the per-channel discount factors and the
 * achromatic response of white.
 */
package unnamed;

public final class ViewingConditions {
  public static final ViewingConditions DEFAULT;

  public final float backgroundRatio;
  public final float achromaticResponse;
  public final float brightnessInduction;
  public final float chromaticInduction;
  public final float surroundImpact;
  public final float chromaticSurround;
  public final float[] discountFactors;
  public final float luminanceFactor;
  public final float luminanceFactorRoot;
  public final float nonlinearity;

  public ViewingConditions(
          float backgroundRatio,
          float achromaticResponse,
          float brightnessInduction,
          float chromaticInduction,
          float surroundImpact,
          float chromaticSurround,
          float[] discountFactors,
          float luminanceFactor,
          float luminanceFactorRoot,
          float nonlinearity
  ) {
    this.backgroundRatio = backgroundRatio;
    this.achromaticResponse = achromaticResponse;
    this.brightnessInduction = brightnessInduction;
    this.chromaticInduction = chromaticInduction;
    this.surroundImpact = surroundImpact;
    this.chromaticSurround = chromaticSurround;
    this.discountFactors = discountFactors;
    this.luminanceFactor = luminanceFactor;
    this.luminanceFactorRoot = luminanceFactorRoot;
    this.nonlinearity = nonlinearity;
  }

  // Default conditions, derived from the white point and the background luminance
  static {
    // Adapting luminance is the background luminance times a fixed scale of about 0.637.
    float adaptingLuminance = (float) (ColorMath.backgroundLuminance() * 63.66197723675813 / 100.0);
    float[] whitePoint = ColorMath.WHITE_POINT;
    float whiteX = whitePoint[0];
    float[][] matrix = ColorMath.TO_RGB;
    float[] row0 = matrix[0];
    // Each RGB channel of white is one row of TO_RGB dotted with the white point's X, Y and Z.
    float redPartial = row0[0] * whiteX;
    float whiteY = whitePoint[1];
    float redSum = row0[1] * whiteY + redPartial;
    float whiteZ = whitePoint[2];
    float redWhite = row0[2] * whiteZ + redSum;
    float[] row1 = matrix[1];
    float greenPartial = row1[0] * whiteX;
    float greenSum = row1[1] * whiteY + greenPartial;
    float greenWhite = row1[2] * whiteZ + greenSum;
    float[] row2 = matrix[2];
    float bluePartial = whiteX * row2[0];
    float blueSum = whiteY * row2[1] + bluePartial;
    float blueWhite = whiteZ * row2[2] + blueSum;
    // The degree rises with adapting luminance. At 0 it is 1 minus 0.2778 times e to the power of
    // minus 42/92, about 0.824; the clamp keeps it between 0 and 1.
    float degree = (1.0F - (float) Math.exp((-adaptingLuminance - 42.0F) / 92.0F) * 0.2777778F) * 1.0F;
    double degreeValue = degree;
    if (degreeValue > 1.0) {
      degree = 1.0F;
    } else if (degreeValue < 0.0) {
      degree = 0.0F;
    }
    // Each discount blends full correction with none: degree 1 gives 100/redWhite, while degree 0
    // gives 1.
    float redDiscount = 100.0F / redWhite * degree + 1.0F - degree;
    float greenDiscount = 100.0F / greenWhite * degree + 1.0F - degree;
    float blueDiscount = 100.0F / blueWhite * degree + 1.0F - degree;
    float[] discountFactors = {redDiscount, greenDiscount, blueDiscount};
    // With k = 1/(5L+1), the factor is k^4 times L plus 0.1 times (1-k^4)^2 times the cube root of
    // 5L. L = 0 gives k = 1 and a factor of 0.
    float k = 1.0F / (5.0F * adaptingLuminance + 1.0F);
    float k4 = k * k * k * k;
    float k4Complement = 1.0F - k4;
    float luminanceFactor = 0.1F * k4Complement * k4Complement * (float) Math.cbrt(adaptingLuminance * 5.0) + k4 * adaptingLuminance;
    // Ratio of background to white luminance. A ratio of 1 gives nonlinearity 2.48 and induction
    // 0.725.
    float backgroundRatio = ColorMath.backgroundLuminance() / whitePoint[1];
    double ratio = backgroundRatio;
    float nonlinearity = (float) Math.sqrt(ratio) + 1.48F;
    float induction = 0.725F / (float) Math.pow(ratio, 0.2);
    // Each discounted white channel is scaled by the luminance factor and raised to 0.42. It is
    // then compressed to 400a/(a+27.13), which stays below 400.
    float[] adapted = {(float) Math.pow(discountFactors[0] * luminanceFactor * redWhite / 100.0, 0.42),
            (float) Math.pow(discountFactors[1] * luminanceFactor * greenWhite / 100.0, 0.42), (float) Math.pow(discountFactors[2] * luminanceFactor * blueWhite / 100.0, 0.42)};
    float redAdapted = adapted[0];
    float greenAdapted = adapted[1];
    float blueAdapted = adapted[2];
    float[] responses = {redAdapted * 400.0F / (redAdapted + 27.13F), greenAdapted * 400.0F / (greenAdapted + 27.13F), 400.0F * blueAdapted / (blueAdapted + 27.13F)};
    // The achromatic response of white is (2R + G + 0.05B) times induction.
    float weighted = responses[0] * 2.0F + responses[1];
    float achromaticResponse = (responses[2] * 0.05F + weighted) * induction;
    // Brightness and chromatic induction share one value. surroundImpact 0.69 and
    // chromaticSurround 1.0 are fixed, and the root field is the fourth root of the luminance
    // factor.
    DEFAULT = new ViewingConditions(backgroundRatio, achromaticResponse, induction, induction, 0.69F, 1.0F, discountFactors, luminanceFactor, (float) Math.pow(luminanceFactor, 0.25), nonlinearity);
  }
}

/*
 * Static float and int helpers: absolute value, and value times max divided by scale, capped at
 * max but with no lower bound.
 */
package game.core;

import java.util.Random;

public class MathUtils {

    private static Random random = new Random();

    public static float abs(float p_value) {
        if(p_value<0){
            return -p_value;
        }
        return p_value;
    }
    public static float scaleClamped(float p_value, float p_max, float p_scale) {
        float result = p_value*p_max/ p_scale;
        if (result > p_max) {
            result = p_max;
        }
        return result;
    }

    public static int scaleClampedInt(int p_value, int p_max, int p_scale) {
        
        // Example: 5, 10, 4 gives 50 / 4 = 12, capped to 10; a zero scale throws
        // ArithmeticException.
        int result = p_value*p_max/ p_scale;
        if (result > p_max) {
            result = p_max;
        }
        return result;
    }
}

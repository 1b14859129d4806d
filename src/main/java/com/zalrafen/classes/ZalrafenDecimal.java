/*
 * Holds a BigDecimal that is rounded half-up to scale 8 after every change, and converts mixed
 * inputs (Integer, Long, Double, String, char[], BigInteger, BigDecimal or another instance)
 * through one helper. That helper yields null for any other type, and the arithmetic methods skip
 * such arguments. Instance operations change the value in place and return this for chaining,
 * while the static variants first build a new instance so their argument keeps its value. A small
 * formula evaluator substitutes {i} placeholders, collapses the innermost parentheses first, then
 * reduces the flat token list one operator kind at a time.
 */
package com.zalrafen.classes;

import java.io.Serializable;
import java.math.BigDecimal;
import java.math.BigInteger;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.util.ArrayList;

@SuppressWarnings("UnusedReturnValue")
public class ZalrafenDecimal implements Serializable {
    /**
     * Every path that assigns this field calls setDefaultScale afterwards, so the stored value
     * carries scale 8: 1.5 is held as 1.50000000.
     */
    private BigDecimal value;

    /**
     * Eight fractional digits, applied to every stored value and to each single division step.
     */
    private static final int defaultScale = 8;
    /**
     * Half-up rounding: at the last kept place, 2.5 goes to 3 and -2.5 goes to -3.
     */
    private static final int defaultRoundingMode = BigDecimal.ROUND_HALF_UP;

    public ZalrafenDecimal() {
        this.value = new BigDecimal(0);
        setDefaultScale();
    }

    /**
     * Null and unsupported types give null from createBigDecimal and fall back to zero; a String
     * that BigDecimal cannot parse throws NumberFormatException.
     */
    public ZalrafenDecimal(Object value) {
        this.value = createBigDecimal(value);

        if (this.value == null) this.value = new BigDecimal(0);

        setDefaultScale();
    }

    public int intValue() {
        return value.intValue();
    }

    public double doubleValue() {
        return value.doubleValue();
    }

    public long longValue() {
        return value.longValue();
    }

    public BigInteger bigIntegerValue() {
        return value.toBigInteger();
    }

    public BigDecimal bigDecimalValue() {
        // Rebuilt from its string form, so the caller gets a separate object with the same value
        // and scale.
        return new BigDecimal(value.toString());
    }

    /**
     * The pattern "#0" has no fraction, so toString(format) rounds half-up to scale 0 first: 2.5
     * gives "3".
     */
    public String toIntString() {
        return toString("#0");
    }

    /**
     * Trims trailing zeros and then a dangling point, only when the plain string has a point:
     * 1.50000000 becomes "1.5" and 2.00000000 becomes "2".
     */
    public String toString() {
        String result = value.toPlainString();
        if (result.contains(".")) {
            while (result.endsWith("0")) {
                result = result.substring(0, result.length() - 1);
            }

            if (result.endsWith(".")) {
                result = result.substring(0, result.length()-1);
            }
        }

        return result;
    }

    /**
     * The number of characters after the first "." in the pattern, trailing spaces ignored, sets
     * the rounding scale. With "#0.00" that is 2, so 1.005 is rounded half-up in BigDecimal to
     * 1.01 and only then passed to DecimalFormat as a double.
     */
    public String toString(String format) {
        int roundingNumber = 0;

        if (format.contains(".")) {
            String fPart = format.substring(format.indexOf(".") + 1);
            roundingNumber = fPart.trim().length();
        }

        BigDecimal result = value.setScale(roundingNumber, BigDecimal.ROUND_HALF_UP);

        return new DecimalFormat(format).format(result.doubleValue());
    }

    /**
     * Unlike the constructor, a null or unsupported argument leaves the current value unchanged
     * instead of zeroing it.
     */
    public ZalrafenDecimal setValue(Object o) {
        BigDecimal newValue = createBigDecimal(o);

        if (newValue != null) {
            value = newValue;
            setDefaultScale();
        }

        return this;
    }

    private void setDefaultScale() {
        value = value.setScale(defaultScale, defaultRoundingMode);
    }

    /**
     * A Double goes through the exact binary constructor, so 0.1 arrives as its long binary
     * expansion, and setDefaultScale later cuts it to 0.10000000. A BigDecimal argument is
     * returned as is, and null matches no branch, so it yields null.
     */
    private static BigDecimal createBigDecimal(Object obj) {
        if (obj instanceof Integer) return new BigDecimal((int)obj);
        if (obj instanceof String) return new BigDecimal((String)obj);
        if (obj instanceof Double) return new BigDecimal((double) obj);
        if (obj instanceof ZalrafenDecimal) return ((ZalrafenDecimal) obj).bigDecimalValue();
        if (obj instanceof Long) return new BigDecimal((long) obj);
        if (obj instanceof BigDecimal) return (BigDecimal) obj;
        if (obj instanceof BigInteger) return new BigDecimal((BigInteger) obj);
        if (obj instanceof char []) return new BigDecimal((char []) obj);

        return null;
    }

    /**
     * Sums at full precision and rounds to 8 places once, after the whole sum; multiply follows
     * the same pattern.
     */
    public ZalrafenDecimal add(Object... objects) {
        for (Object object : objects) {
            BigDecimal bigDecimal = createBigDecimal(object);

            if (bigDecimal != null) {
                value = value.add(bigDecimal);
            }
        }

        setDefaultScale();

        return this;
    }

    /**
     * Starts from zero, so addValues(1, 2, "3.5") gives 6.5.
     */
    public static ZalrafenDecimal addValues(Object... objects) {
        return new ZalrafenDecimal(0).add(objects);
    }

    public ZalrafenDecimal subtract(Object... objects) {
        for (Object object : objects) {
            BigDecimal bigDecimal = createBigDecimal(object);

            if (bigDecimal != null) {
                value = value.subtract(bigDecimal);
            }
        }

        setDefaultScale();

        return this;
    }

    /**
     * The first argument is the minuend: subtractValues(10, 3, 2) gives 5.
     */
    public static ZalrafenDecimal subtractValues(Object object, Object... objects) {
        ZalrafenDecimal result = new ZalrafenDecimal(object);

        if (result.value == null) result.setValue(0);

        result.subtract(objects);

        return result;
    }

    public ZalrafenDecimal multiply(Object... objects) {
        for (Object object : objects) {
            BigDecimal bigDecimal = createBigDecimal(object);

            if (bigDecimal != null) {
                value = value.multiply(bigDecimal);
            }
        }

        setDefaultScale();

        return this;
    }

    /**
     * Starts from one, so multiplyValues(2, 3) gives 6.
     */
    public static ZalrafenDecimal multiplyValues(Object... objects) {
        return new ZalrafenDecimal(1).multiply(objects);
    }

    /**
     * Each quotient is rounded to 8 places at its own step, so 1 / 3 / 3 gives 0.33333333 and then
     * 0.11111111. A zero divisor throws ArithmeticException.
     */
    public ZalrafenDecimal divide(Object... objects) {
        for (Object object : objects) {
            BigDecimal bigDecimal = createBigDecimal(object);

            if (bigDecimal != null) {
                value = value.divide(bigDecimal, defaultScale, defaultRoundingMode);
            }
        }

        setDefaultScale();

        return this;
    }

    /**
     * divideValues(10, 4) gives 2.5.
     */
    public static ZalrafenDecimal divideValues(Object object, Object... objects) {
        ZalrafenDecimal result = new ZalrafenDecimal(object);

        if (result.value == null) {
            result.setValue(0);
        } else {
            result.divide(objects);
        }

        return result;
    }

    /**
     * All usable arguments are multiplied into one divisor first, so 20 with arguments 2 and 3 is
     * divided by 6, giving 3. With no usable argument the value is only rescaled.
     */
    public ZalrafenDecimal divideToIntegralValue(Object... objects) {
        BigDecimal result = null;

        for (Object object : objects) {
            BigDecimal dem = createBigDecimal(object);

            if (dem != null) {
                if (result == null) {
                    result = dem;
                } else {
                    result = result.multiply(dem);
                }
            }
        }

        if (result != null) {
            value = value.divideToIntegralValue(result);
        }

        setDefaultScale();

        return this;
    }

    /**
     * Uses the same combined divisor: 20 with arguments 2 and 3 leaves 20 mod 6 = 2. The sign
     * follows the dividend, as in BigDecimal.remainder.
     */
    public ZalrafenDecimal remainder(Object... objects) {
        BigDecimal result = null;

        for (Object object : objects) {
            BigDecimal dem = createBigDecimal(object);

            if (dem != null) {
                if (result == null) {
                    result = dem;
                } else {
                    result = result.multiply(dem);
                }
            }
        }

        if (result != null) {
            value = value.remainder(result);
        }

        setDefaultScale();

        return this;
    }

    /**
     * Works on a copy, so the passed instance keeps its value.
     */
    public static ZalrafenDecimal remainder(ZalrafenDecimal zalrafenDecimal, Object... objects) {
        return new ZalrafenDecimal(zalrafenDecimal).remainder(objects);
    }

    /**
     * Returns a new quotient and remainder pair and leaves this value unchanged. With no usable
     * divisor it returns null instead of an array.
     */
    public ZalrafenDecimal[] divideAndRemainder(Object... objects) {
        BigDecimal result = null;

        for (Object object : objects) {
            BigDecimal dem = createBigDecimal(object);

            if (dem != null) {
                if (result == null) {
                    result = dem;
                } else {
                    result = result.multiply(dem);
                }
            }
        }

        if (result != null) {
            BigDecimal[] finalResult = value.divideAndRemainder(result);
            return new ZalrafenDecimal[] { new ZalrafenDecimal(finalResult[0]), new ZalrafenDecimal(finalResult[1]) };
        }

        return null;
    }

    /**
     * BigDecimal.pow at scale 8 yields scale 8n (16 for n = 2), which is then cut back to 8. A
     * negative n throws ArithmeticException.
     */
    public ZalrafenDecimal pow(int n) {
        value = value.pow(n);
        setDefaultScale();
        return this;
    }

    public ZalrafenDecimal abs() {
        value = value.abs();
        setDefaultScale();
        return this;
    }

    public static ZalrafenDecimal abs(ZalrafenDecimal zalrafenDecimal) {
        return new ZalrafenDecimal(zalrafenDecimal).abs();
    }

    /**
     * 2.5 becomes -2.5, with rescaling handled by multiply.
     */
    public ZalrafenDecimal negate() {
        return multiply(-1);
    }

    public ZalrafenDecimal round(int newScale) {
        return round(newScale, RoundingMode.HALF_UP);
    }

    /**
     * Rounds to newScale with the given mode, then pads back to 8 places: round(2) on 1.23456
     * stores 1.23000000, which toString shows as "1.23".
     */
    public ZalrafenDecimal round(int newScale, RoundingMode roundingMode) {
        value = value.setScale(newScale, roundingMode);
        setDefaultScale();
        return this;
    }

    public static ZalrafenDecimal round(ZalrafenDecimal zalrafenDecimal, int newScale) {
        return round(zalrafenDecimal, newScale, RoundingMode.HALF_UP);
    }

    public static ZalrafenDecimal round(ZalrafenDecimal zalrafenDecimal, int newScale, RoundingMode roundingMode) {
        ZalrafenDecimal result = new ZalrafenDecimal(zalrafenDecimal);
        return result.round(newScale, roundingMode);
    }

    /**
     * CEILING rounds toward positive infinity: 1.2 becomes 2 and -1.2 becomes -1.
     */
    public ZalrafenDecimal roundUp() {
        value = value.setScale(0, RoundingMode.CEILING);
        setDefaultScale();
        return this;
    }

    public static ZalrafenDecimal roundUp(ZalrafenDecimal zalrafenDecimal) {
        ZalrafenDecimal result = new ZalrafenDecimal(zalrafenDecimal);
        return result.roundUp();
    }

    /**
     * FLOOR rounds toward negative infinity: 1.8 becomes 1 and -1.2 becomes -2.
     */
    public ZalrafenDecimal roundDown() {
        value = value.setScale(0, RoundingMode.FLOOR);
        setDefaultScale();
        return this;
    }

    public static ZalrafenDecimal roundDown(ZalrafenDecimal zalrafenDecimal) {
        ZalrafenDecimal result = new ZalrafenDecimal(zalrafenDecimal);
        return result.roundDown();
    }

    /**
     * Compares numeric value regardless of scale. A null or unconvertible argument makes this
     * return 1, so it ranks below this value.
     */
    public int compareTo(Object obj) {
        BigDecimal bigDecimal = createBigDecimal(obj);

        if (bigDecimal == null) {
            return 1;
        } else {
            return value.compareTo(bigDecimal);
        }
    }

    public boolean isLessThan(Object obj) {
        int result = compareTo(obj);
        return result < 0;
    }

    public boolean isLessThanOrEqual(Object obj) {
        int result = compareTo(obj);
        return result <= 0;
    }

    public boolean isGreaterThan(Object obj) {
        int result = compareTo(obj);
        return result > 0;
    }

    public boolean isGreaterThanOrEqual(Object obj) {
        int result = compareTo(obj);
        return result >= 0;
    }

    public boolean isEqualTo(Object obj) {
        int result = compareTo(obj);
        return result == 0;
    }

    /**
     * Equality is numeric through compareTo, so an instance holding 2 equals the Integer 2 and the
     * String "2.0".
     */
    public boolean equals(Object obj) {
        return isEqualTo(obj);
    }

    /**
     * Each instance keeps scale 8, so two instances with equal values give equal BigDecimal
     * hashes.
     */
    public int hashCode() {
        return value.hashCode();
    }

    /**
     * Filled on the first evaluate call. Its order is the reduction order (division,
     * multiplication, power, round, subtraction, addition), and processOperation also uses it to
     * recognise operator characters.
     */
    private static final ArrayList<String> operationOrder = new ArrayList<>();

    /**
     * Spaces are dropped, then each "{i}" is replaced by argument i's plain string at scale 8.
     * Each pass takes the last "(" and the first ")" after it, evaluates the text between them
     * flat and splices the result back, adding "*" when a number precedes the group. For example,
     * "2(3+1)" becomes 2*4.00000000, and evaluate("({0}+1)*2", 3) reduces to 4 and then to 8.
     */
    public static ZalrafenDecimal evaluate(String formula, Object... objects) {
        if (operationOrder.size() == 0) {
            operationOrder.add("/");
            operationOrder.add("*");
            operationOrder.add("^");
            operationOrder.add("r");  // Round
            operationOrder.add("-");
            operationOrder.add("+");
        }

        String newFormula = formula.replace(" ", "");

        for (int i = 0; i < objects.length; i++)  {
            ZalrafenDecimal zalrafenDecimal = new ZalrafenDecimal(objects[i]);
            newFormula = newFormula.replace("{" + i + "}", zalrafenDecimal.value.toPlainString());
        }

        while (newFormula.lastIndexOf("(") > -1) {
            int openIndex = newFormula.lastIndexOf("(");
            int closeIndex = newFormula.indexOf(")", openIndex);

            ZalrafenDecimal result = processOperation(newFormula.substring(openIndex + 1, closeIndex));
            boolean putMultiplySign = (openIndex > 0) && !(newFormula.substring(openIndex-1, openIndex).equals("(") || operationOrder.contains(newFormula.substring(openIndex-1, openIndex)));
            newFormula = newFormula.substring(0, openIndex) + (putMultiplySign ?  "*" : "") + result.value.toPlainString() + newFormula.substring(closeIndex + 1);
        }

        return processOperation(newFormula);
    }

    /**
     * Splits the text into alternating number and operator tokens. An operator at the start gets a
     * "0", so "-5" becomes 0 - 5; a "-" right after another operator starts a negative number.
     * For each operator in precedence order, the leftmost
     * occurrence is reduced first.
     */
    private static ZalrafenDecimal processOperation(String newFormula) {
        String lastNumber = "";
        ArrayList<String> alFormula = new ArrayList<>();

        for (int i = 0; i < newFormula.length(); i++) {
            String currentChar = newFormula.substring(i, i+1).trim();

            if (operationOrder.indexOf(currentChar) > -1) {
                if (lastNumber.equals("") && currentChar.equals("-") && alFormula.size() > 0) {
                    lastNumber = currentChar;
                    continue;
                }
                if (!lastNumber.equals("")) {
                    alFormula.add(lastNumber);
                } else {
                    alFormula.add("0");
                }
                alFormula.add(currentChar);
                lastNumber = "";
                continue;
            }
            lastNumber += currentChar;
        }

        // The trailing number is always appended, so the list ends with an operand.
        alFormula.add(lastNumber);

        // Each reduction replaces the triple of left operand, operator and right operand with its
        // result. Equal operators therefore go left to right: tokens 8, -, 2, -, 1 become 6, -, 1
        // and then 5.
        for (String op: operationOrder) {
            while (alFormula.indexOf(op) > -1) {
                int index = alFormula.indexOf(op);

                ZalrafenDecimal leftValue = new ZalrafenDecimal(alFormula.get(index -1));
                ZalrafenDecimal rightValue = new ZalrafenDecimal(0);

                // A lone "-" token where the right operand should be is removed, and the number
                // after it is negated.
                if (alFormula.get(index + 1).equals("-")) {
                    alFormula.remove(index + 1);
                    rightValue = new ZalrafenDecimal(alFormula.get(index + 1)).multiply(-1);
                } else {
                    rightValue = new ZalrafenDecimal(alFormula.get(index + 1));
                }

                ZalrafenDecimal result = CalculateByOperator(leftValue, rightValue, op);

                // Order matters: after the set, removing index-1 shifts the right operand to
                // position index, which the second remove then takes.
                alFormula.set(index, result.value.toPlainString());
                alFormula.remove(index- 1);
                alFormula.remove(index);
            }
        }

        return new ZalrafenDecimal(alFormula.get(0));
    }

    /**
     * The operator "r" rounds the left operand half-up to the right operand's integer part as
     * places. The operator "^" raises to the right operand's integer part, so 2^3.7 is 2^3 = 8.
     * Any other symbol yields zero.
     */
    private static ZalrafenDecimal CalculateByOperator(ZalrafenDecimal leftOperand,
                                                     ZalrafenDecimal rightValue, String operator) {

        if (operator.equals("/")) return new ZalrafenDecimal(leftOperand).divide(rightValue);
        if (operator == "*") return multiplyValues(leftOperand, rightValue);
        if (operator == "-") return new ZalrafenDecimal(leftOperand).subtract(rightValue);
        if (operator == "+") return addValues(leftOperand, rightValue);
        if (operator == "r") return round(leftOperand, rightValue.intValue());
        if (operator == "^") return new ZalrafenDecimal(leftOperand).pow(rightValue.intValue());

        return new ZalrafenDecimal(0);
    }
}

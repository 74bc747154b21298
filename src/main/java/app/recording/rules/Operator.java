/*
 * Evaluates one comparison between an event-derived input string and a rule value. The numeric
 * operators parse both sides as doubles and return false instead of throwing when either side is
 * not numeric. Equality falls back to a case-insensitive string comparison, CONTAINS ignores case,
 * and STARTS_WITH and ENDS_WITH are case-sensitive.
 */
package app.recording.rules;

public class Operator {

  enum OperatorType {
    ANY, CONTAINS, EQ, GT, GTE, IS, LT, LTE, STARTS_WITH, ENDS_WITH;

    /**
     * The name is lower-cased first, so "startsWith" and "STARTSWITH" both map to STARTS_WITH; an
     * unknown name yields null.
     */
    public static OperatorType fromName(String name) {
      switch (name.toLowerCase()) {
        case "is":
          return IS;
        case "contains":
          return CONTAINS;
        case "startswith":
          return STARTS_WITH;
        case "endswith":
          return ENDS_WITH;
        case "eq":
          return EQ;
        case "any":
          return ANY;
        case "gt":
          return GT;
        case "lte":
          return LTE;
        case "lt":
          return LT;
        case "gte":
          return GTE;
      }

      return null;
    }
  }

  /**
   * Example: "250" against "100" is true, while "n/a" against "100" is false because the parse
   * fails, so a non-numeric input never satisfies any ordering operator.
   */
  static boolean isGreaterThan(String a, String b) {
    try {
      double val1 = Double.parseDouble(a);
      double val2 = Double.parseDouble(b);

      return val1 > val2;
    } catch (NumberFormatException e) {
      return false;
    }
  }

  static boolean isGreaterOrEqual(String a, String b) {
    try {
      double val1 = Double.parseDouble(a);
      double val2 = Double.parseDouble(b);
      return val1 >= val2;
    } catch (NumberFormatException e) {
      return false;
    }
  }

  static boolean isLessThan(String a, String b) {
    try {
      double val1 = Double.parseDouble(a);
      double val2 = Double.parseDouble(b);

      return val1 < val2;
    } catch (NumberFormatException e) {
      return false;
    }
  }

  static boolean isLessOrEqual(String a, String b) {
    try {
      double val1 = Double.parseDouble(a);
      double val2 = Double.parseDouble(b);

      return val1 <= val2;
    } catch (NumberFormatException e) {
      return false;
    }
  }

  /**
   * Both sides are lower-cased before the test, so an empty value is contained in every input.
   */
  static boolean containsIgnoreCase(String a, String b) {
    String val1 = a.toLowerCase();
    String val2 = b.toLowerCase();

    return val1.contains(val2);
  }

  static boolean endsWith(String a, String b) {
    return a.endsWith(b);
  }

  /**
   * Numbers are compared first, so "200" equals "200.0"; if either side fails to parse, the
   * strings are compared ignoring case, so "GET" equals "get".
   */
  static boolean equalsLoosely(String a, String b) {
    try {
      double val1 = Double.parseDouble(a);
      double val2 = Double.parseDouble(b);

      return (val1 == val2);
    } catch (NumberFormatException e) {
      return a.equalsIgnoreCase(b);
    }
  }

  static boolean startsWith(String a, String b) {
    return a.startsWith(b);
  }

  /**
   * input is the event side and value the rule side; swapping them changes the result of the
   * ordering and affix operators.
   */
  public static boolean matches(Operator.OperatorType operator, String input,
      String value) {
    switch (operator) {
      case ANY:
        return true;
      case CONTAINS:
        return Operator.containsIgnoreCase(input, value);
      case ENDS_WITH:
        return Operator.endsWith(input, value);
      // IS and EQ share the same loose equality.
      case IS:
      case EQ:
        return Operator.equalsLoosely(input, value);
      case GT:
        return Operator.isGreaterThan(input, value);
      case GTE:
        return Operator.isGreaterOrEqual(input, value);
      case LT:
        return Operator.isLessThan(input, value);
      case LTE:
        return Operator.isLessOrEqual(input, value);
      case STARTS_WITH:
        return Operator.startsWith(input, value);
      default:
        return false;
    }
  }
}

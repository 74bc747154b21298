/*
 * Parses CSS-like selector strings into step chains and tests a chain against an element path.
 * parseSelector splits on whitespace and '>' combinators, then on '.' and '#' markers, producing
 * one SelectorStep per compound part. matchesChain consumes the chain in list order while walking
 * the path from its last element toward index 0, so each step must match at a lower index than the
 * step before it.
 */
package app.recording.rules;

import capture.proto.ElementNode;

import java.util.ArrayList;
import java.util.List;

public class Selector {

  /**
   * A null field leaves that aspect unconstrained; directChild forces the step to match the very
   * next element instead of searching further back.
   */
  static class SelectorStep {
    String tagName;
    String id;
    String className;

    boolean directChild;

    SelectorStep() {
      tagName = null;
      id = null;
      className = null;
      directChild = false;
    }

    String getId() {
      return id;
    }

    void setId(String id) {
      this.id = id;
    }

    void setTagName(String tagName) {
      this.tagName = tagName;
    }

    public boolean isDirectChild() {
      return directChild;
    }

    String getTagName() {
      return tagName;
    }

    void setClassName(String className) {
      this.className = className;
    }

    String getClassName() {
      return className;
    }

    void markDirectChild() {
      this.directChild = true;
    }
  }

  public static boolean matchesChain(List<ElementNode> path,
      List<SelectorStep> chain) {
    int index = path.size() - 1;
    for (SelectorStep step : chain) {
      // A direct-child step must match exactly at index, which then drops by one; a plain step
      // searches downward for the nearest match. Example: path [body, div, span] with chain [span,
      // >div] matches span at 2, then div at 1.
      if (step.isDirectChild()) {
        if (index < 0 || !matchesStep(path.get(index--), step)) {
          return false;
        }
      } else {
        int lastMatch = findLastMatch(path, step, index);
        if (lastMatch == -1) {
          return false;
        }

        index = lastMatch - 1;
      }
    }

    return true;
  }

  private static int findLastMatch(List<ElementNode> path,
      SelectorStep step, int offset) {
    for (int i = offset; i >= 0; i--) {
      if (matchesStep(path.get(i), step)) {
        return i;
      }
    }

    return -1;
  }

  private static boolean matchesStep(ElementNode node, SelectorStep step) {
    String stepTagName = step.getTagName();
    String stepId = step.getId();
    String stepClassName = step.getClassName();
    if (stepTagName != null) {
      String actualTagName = node.getTag();
      // An empty tag or id on the node fails any step that names one.
      if (actualTagName.isEmpty() || !stepTagName.equals(actualTagName)) {
        return false;
      }
    }

    if (stepId != null) {
      String actualId = node.getId();

      if (actualId.isEmpty() || !stepId.equals(actualId)) {
        return false;
      }
    }

    // Only the node's first class is compared, so a node with classes [card, active] matches .card
    // but not .active.
    return stepClassName == null || (node.getClassCount() > 0
        && stepClassName.equals(node.getClassName(0)));
  }

  public static List<SelectorStep> parseSelector(String selector) {
    List<SelectorStep> elements = new ArrayList<SelectorStep>();
    // Rewrites "ul > li" and "ul>li" to "ul >li", so the combinator attaches to the following part
    // and marks it as a direct child.
    selector = selector.replaceAll("\\s*>\\s*", " >");
    selector = selector.replaceAll("\\s+", " ");

    String[] parts = selector.split("\\s");
    for (String part : parts) {
      if (part.isEmpty()) {
        continue;
      }
      char firstChar = part.charAt(0);
      SelectorStep step = new SelectorStep();
      if (firstChar == '>') {
        step.markDirectChild();
        part = part.substring(1);
      }

      // The lookahead splits before each '.' or '#', so "li.item#main" becomes "li", ".item" and
      // "#main"; a later class or id in the same part overwrites an earlier one.
      String[] groups = part.split("(?=[.#]+)");
      for (String group : groups) {
        if (group.isEmpty()) {
          continue;
        }
        char groupType = group.charAt(0);
        switch (groupType) {
          case '.':
            step.setClassName(group.substring(1));
            break;
          case '#':
            step.setId(group.substring(1));
            break;
          default:
            step.setTagName(group);
        }
      }

      elements.add(step);
    }
    return elements;
  }
}

/*
 * Shared constants for the plugin: URL paths for its servlet pages and REST API, each built by
 * appending segments to one of two base prefixes, a shared date format and percent format, and a
 * set of JQL operators made of the equality operators that include EMPTY plus LIKE and NOT LIKE.
 */
package ru.teltenia.jira.tree;

import com.atlassian.jira.jql.operator.OperatorClasses;
import com.atlassian.query.operator.Operator;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.HashSet;
import java.util.Set;

public interface Constants {
  String SERVLET_PREFIX = "/plugins/servlet/treecf";
  String REST_PREFIX = "/rest/treecf/1.0";
  /**
   * Schema pages nest under the servlet prefix, so changing SERVLET_PREFIX moves every page URL;
   * for example, the edit page becomes /plugins/servlet/treecf/schema/edit.
   */
  String SERVLET_SCHEMA_PREFIX = SERVLET_PREFIX + "/schema";
  String SERVLET_SCHEMA_EDIT_URL = SERVLET_SCHEMA_PREFIX + "/edit";
  String SERVLET_SCHEMA_BROWSE_URL = SERVLET_SCHEMA_PREFIX + "/browse";
  String SERVLET_CONTEXT_MAPPING_URL = SERVLET_PREFIX + "/contexts";
  String SERVLET_SCHEMA_MIGRATION_URL = SERVLET_PREFIX + "/migration";

  SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
  /**
   * '#.##' keeps at most two fraction digits and drops trailing zeros, so 12.50 prints as 12.5 and
   * 33.333 prints as 33.33.
   */
  DecimalFormat percentFormat = new DecimalFormat("#.##");

  /**
   * Double-brace initialisation fills the set once, when the interface is loaded; because it is a
   * static mutable HashSet, every user shares the same instance.
   */
  Set<Operator> SUPPORTED_OPERATORS = new HashSet<Operator>()
  {{
    addAll(OperatorClasses.EQUALITY_OPERATORS_WITH_EMPTY);
    add(Operator.LIKE);
    add(Operator.NOT_LIKE);
  }};

}

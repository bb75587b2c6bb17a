// Stand-in for Jira's JiraDataTypeImpl: a data type by Java class (the host reads nothing from it).
package com.atlassian.jira;

public class JiraDataTypeImpl implements JiraDataType {
    public JiraDataTypeImpl(Class<?> javaType) {
    }
}

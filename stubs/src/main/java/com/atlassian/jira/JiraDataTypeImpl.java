// Stand-in for Jira's JiraDataTypeImpl: a data type by Java class.
package com.atlassian.jira;

public class JiraDataTypeImpl implements JiraDataType {
    private final Class<?> javaType;

    public JiraDataTypeImpl(Class<?> javaType) {
        this.javaType = javaType;
    }

    @Override
    public Class<?> getJavaType() {
        return javaType;
    }
}

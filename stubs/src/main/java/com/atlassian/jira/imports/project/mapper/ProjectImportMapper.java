// Stand-in for Jira's ProjectImportMapper: the id mappers of a project import.
package com.atlassian.jira.imports.project.mapper;

public class ProjectImportMapper {
    private final CustomFieldOptionMapper customFieldOptionMapper = new CustomFieldOptionMapper();

    public CustomFieldOptionMapper getCustomFieldOptionMapper() {
        return customFieldOptionMapper;
    }
}

/*
 * Spring component that binds the generic link service to CommentLinkEntity rows, so comment ids
 * are paired with the same SOURCE/DESTINATION logic using the ActiveObjects instance imported from
 * the host.
 */
package ru.teltenia.jira.fsync.services;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

import ru.teltenia.jira.fsync.entities.CommentLinkEntity;

@Component
public class CommentLinkService extends AbstractLinkService<CommentLinkEntity> {

    @Autowired
    public CommentLinkService(@ComponentImport ActiveObjects ao) {
        super(ao, CommentLinkEntity.class);
    }

}

/*
 * Spring component that binds the generic link service to AttachLinkEntity rows, so attachment ids
 * are paired with the same SOURCE/DESTINATION logic using the ActiveObjects instance imported from
 * the host.
 */
package ru.teltenia.jira.fsync.services;

import com.atlassian.activeobjects.external.ActiveObjects;
import com.atlassian.plugin.spring.scanner.annotation.imports.ComponentImport;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

import ru.teltenia.jira.fsync.entities.AttachLinkEntity;

@Component
public class AttachmentLinkService extends AbstractLinkService<AttachLinkEntity> {

    @Autowired
    public AttachmentLinkService(@ComponentImport ActiveObjects ao) {
        super(ao, AttachLinkEntity.class);
    }

}

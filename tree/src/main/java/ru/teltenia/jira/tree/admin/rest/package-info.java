/**
 * Every REST resource in this package requires a secure administrator (WebSudo) session.
 */
@WebSudoRequired
package ru.teltenia.jira.tree.admin.rest;

import com.atlassian.sal.api.websudo.WebSudoRequired;

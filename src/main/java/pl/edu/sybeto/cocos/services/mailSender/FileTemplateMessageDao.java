/*
 * Loads a mail template as three separate text resources, the plain body, the HTML body and the
 * subject, each resolved through the Spring resource loader from the base path, the template name
 * and a fixed suffix. Spring injects the loader through ResourceLoaderAware, and the base path
 * must be set before fetchTemplate runs, since both are read on every fetch.
 */
package pl.edu.sybeto.cocos.services.mailSender;

import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.io.IOUtils;
import org.springframework.beans.factory.annotation.Required;
import org.springframework.context.ResourceLoaderAware;
import org.springframework.core.io.ResourceLoader;

/**
 * Implementation of {@link pl.edu.sybeto.cocos.services.mailSender.TemplateMessageDao} loads the mail
 * templates from file inputStream. If message with name for example COCOS_MESSAGE_NEW_USER_REGISTRATION was
 * requested, this dao will try to read
 * <ul>
 * <li>COCOS_MESSAGE_NEW_USER_REGISTRATION.txt - plain mail content</li>
 * <li>COCOS_MESSAGE_NEW_USER_REGISTRATION.html - html mail content</li>
 * <li>COCOS_MESSAGE_NEW_USER_REGISTRATION.subject - mail subject</li>
 * </ul>
 * <p/>
 * Dao uses <br/>
 * <ul>
 * <li> {@link org.springframework.context.ResourceLoaderAware} to load resources</li>
 * <li> {@link #basePath} as basePath of templates</li>
 * </ul>
 */
public class FileTemplateMessageDao implements TemplateMessageDao, ResourceLoaderAware {

    private String basePath;

    private static final String HTML_POSTFIX = ".html";

    private static final String TXT_POSTFIX = ".txt";

    private static final String SUBJECT_POSTFIX = ".subject";

    private ResourceLoader resourceLoader;

    /**
     * All three resources must load; if any one cannot be read, the whole fetch fails with
     * TemplateMailLoadingException.
     */
    public TemplateMessage fetchTemplate(String templateName) {
        TemplateMessage template = new TemplateMessage();
        template.setContent(fetchContent(templateName, TXT_POSTFIX));
        template.setContentHtml(fetchContent(templateName, HTML_POSTFIX));
        template.setSubject(fetchContent(templateName, SUBJECT_POSTFIX));
        return template;
    }

    /**
     * Reads the whole resource into a string with the platform default charset; any IOException,
     * including one for a missing resource, is rethrown wrapped, and the stream is closed in every
     * case.
     */
    private String fetchContent(String templateName, String postfix) {
        InputStream is = null;
        String content = null;
        try {
            is = resourceLoader.getResource(buildPath(templateName, postfix)).getInputStream();
            content = IOUtils.toString(is);
            is.close();
        } catch (IOException e) {
            throw new TemplateMailLoadingException (e);
        } finally {
            IOUtils.closeQuietly(is);
        }
        return content;
    }

    /**
     * Plain concatenation with no separator added, so basePath must end with one: "mail/" with
     * name WELCOME and ".txt" gives "mail/WELCOME.txt".
     */
    private String buildPath(String templateName, String postfix) {
        return basePath + templateName + postfix;
    }


    @Override
    public void setResourceLoader(ResourceLoader resourceLoader) {
        this.resourceLoader = resourceLoader;
    }

    @Required
    public void setBasePath(String basePath) {
        this.basePath = basePath;
    }
}

/*
 * Sends templated mails in two steps: sendMail only stores the message, and the after-commit
 * CocosMailSendEvent starts an asynchronous delivery that reloads it by id. Delivery fetches the
 * template, renders subject, plain and HTML text with the content parser and the message's
 * parameters, sends through JavaMailSender with a bounded number of retries, then records SENT or
 * ERROR with the modification time. On context refresh every message still NEW is delivered, which
 * covers those stored before a restart.
 */
package pl.edu.sybeto.cocos.services.mailSender;

import com.google.common.base.Charsets;

import java.util.Date;
import java.util.Map;

import javax.mail.MessagingException;
import javax.mail.internet.MimeMessage;

import org.apache.commons.lang3.exception.ExceptionUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.ApplicationEventPublisher;
import org.springframework.context.ApplicationListener;
import org.springframework.context.event.ContextRefreshedEvent;
import org.springframework.context.event.EventListener;
import org.springframework.mail.MailAuthenticationException;
import org.springframework.mail.MailSendException;
import org.springframework.mail.javamail.JavaMailSender;
import org.springframework.mail.javamail.MimeMessageHelper;
import org.springframework.mail.javamail.MimeMessagePreparator;
import org.springframework.scheduling.annotation.Async;
import org.springframework.stereotype.Service;

import pl.edu.sybeto.cocos.services.api.MailSenderService;
import pl.edu.sybeto.cocos.services.api.model.mailMessage.CocosMailMessage;
import pl.edu.sybeto.cocos.services.api.model.mailMessage.MailMessageStatus;
import pl.edu.sybeto.cocos.services.api.model.mailMessage.MailReciepient;
import pl.edu.sybeto.cocos.services.api.utils.ExceptionLoggingIdUtil;

@Service
public class MailSenderServiceImpl implements MailSenderService, ApplicationListener<ContextRefreshedEvent> {

    protected final Logger logger = LoggerFactory.getLogger(MailSenderServiceImpl.class);

    @Value(value = "${cocos.services.mail.fromEmailAddress}")
    private String senderAddress;

    /**
     * Number of extra attempts after a failed send; 0 means a single attempt.
     */
    @Value(value = "${cocos.services.mail.resendAttempts}")
    private Integer resendAttempts;

    @Autowired
    protected ApplicationEventPublisher eventPublisher;

    @Autowired
    private JavaMailSender mailSender;

    @Autowired
    private TemplateMessageDao messageTemplatesDao;

    @Autowired
    private ContentParser contentParser;

    @Autowired
    private MailMessageDao mailMessageDao;

    /**
     * Returns the stored message at once, before delivery; its status is set later by the
     * asynchronous send.
     */
    @Override
    public CocosMailMessage sendMail(MailReciepient recipient, String templateName, Map<String, Object> parameters) {
        return mailMessageDao.saveMail(recipient, templateName, parameters);
    }

    public CocosMailMessage fetchMailMessage(Long mailMessageId) {
        return mailMessageDao.fetchMailMessage(mailMessageId);
    }

    @Async
    @EventListener
    public void onCocosMailSendEvent(CocosMailSendEvent event){
        sendMail(mailMessageDao.fetchMailMessage(event.getSource()));
    }

    /**
     * Every outcome is saved: rendering and sending failures are caught, and the message is marked
     * ERROR with its stack trace and logging id instead of the exception being rethrown.
     */
    private void sendMail(CocosMailMessage mailMessage) {
        try {
        	// Rendering happens before the preparator is built, so template or expression errors
        	// fail without contacting the mail server.
        	TemplateMessage  template = messageTemplatesDao.fetchTemplate(mailMessage.getTemplateName());
        	final String subject = contentParser.parse(template.getSubject(), mailMessage.getParameters());
	        final String content = contentParser.parse(template.getContent(), mailMessage.getParameters());
	        final String contentHtml = contentParser.parse(template.getContentHtml(), mailMessage.getParameters());
	        MimeMessagePreparator preparator = new MimeMessagePreparator() {

	    		@Override
				public void prepare(MimeMessage mimeMessage) throws MessagingException {
	    			// Multipart mode is needed for setText to carry the plain and HTML bodies as
	    			// alternatives.
	    			MimeMessageHelper message = new MimeMessageHelper(mimeMessage, true, Charsets.UTF_8.toString());
	    			message.setTo(mailMessage.getRecipient().getTo().toArray(new String[mailMessage.getRecipient().getTo().size()]));
	    			message.setFrom(senderAddress);
	    			message.setText(content, contentHtml);
	    			message.setSubject(subject);
				}

	    	};
	    	trySendMail(preparator);
            mailMessage.setStatus(MailMessageStatus.SENT);
        } catch (Exception e) {
        	String exceptionId = handleException(e);
        	mailMessage.setStatus(MailMessageStatus.ERROR);
            mailMessage.setStacktrace(ExceptionUtils.getStackTrace(e));
        	mailMessage.setExceptionId(exceptionId);
        }
        // Saved through the DAO's own new transaction, so the status is committed even when no
        // transaction surrounds this call.
        mailMessage.setModifiedTimestamp(new Date());
        mailMessageDao.saveMail(mailMessage);
    }

    /**
     * Logs the exception as a warning through ExceptionLoggingIdUtil and returns the string it
     * yields, stored on the message as its exception id.
     */
    private String handleException(final Exception e) {
    	return new ExceptionLoggingIdUtil() {

			@Override
			protected void loggingCode() {
				logger.warn(e.getMessage(), e);
			}
		}.logException();
    }

    /**
     * Retries at once, with no pause, only on send and authentication failures; other exceptions
     * escape on the first attempt. With resendAttempts 2 the mail is tried three times: failures 1
     * and 2 are logged, the third is rethrown.
     */
    private void trySendMail(MimeMessagePreparator preparator) {
		int iteration = 0;
		while(true) {
			try {
				mailSender.send(preparator);
				return;
			} catch (MailSendException | MailAuthenticationException e) {
				iteration++;
				if (iteration > resendAttempts) {
					throw e;
				} else {
					logger.info("Mail send error, resending try [" + iteration + "]", e);
				}
			}
		}
	}

    /**
     * Sends mails still waiting to be sent when the application context is refreshed.
     */
	@Override
	@Async
	public void onApplicationEvent(ContextRefreshedEvent event) {
		// Messages are handled one after another on the async thread; because sendMail catches
		// rendering and sending exceptions, one failed message does not stop the loop.
		for (CocosMailMessage mailMessage:mailMessageDao.fetchNewMailMessages()){
			sendMail(mailMessage);
		}
	}
}

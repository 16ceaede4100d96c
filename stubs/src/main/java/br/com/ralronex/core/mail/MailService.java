// Stands in for the maker's framework (br.com.ralronex.core): sends e-mail.
package br.com.ralronex.core.mail;

import br.com.ralronex.core.common.dto.MailResultInfo;
import br.com.ralronex.core.mail.impl.MailParams;

import java.util.concurrent.Future;

public interface MailService {

    Future<MailResultInfo> sendEmail(MailParams params);
}

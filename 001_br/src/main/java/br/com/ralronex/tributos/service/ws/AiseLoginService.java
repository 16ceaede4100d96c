package br.com.ralronex.tributos.service.ws;

import br.com.ralronex.tributos.ws.domain.LoginRespostaRest;

/**
 * Login on the AISE web services; the token it gives goes as Bearer (or as uid in PDF links) on
 * the following calls.
 */
public interface AiseLoginService {

	LoginRespostaRest login();
}

package br.com.ralronex.tributos.ws.domain;

import com.fasterxml.jackson.annotation.JsonAlias;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import lombok.Data;

/**
 * Answer of the remote tax service's login: the token sent as Bearer on the following calls.
 */
@Data
@JsonIgnoreProperties(ignoreUnknown = true)
public class LoginRespostaRest {

    @JsonAlias("id_token")
    private String idToken;
}

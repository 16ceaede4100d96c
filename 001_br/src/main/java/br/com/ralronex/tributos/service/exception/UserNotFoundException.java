/*
 * Raised with a message written by the caller when no user is found, and mapped by Spring to 401
 * Unauthorized through ResponseStatus.
 */
package br.com.ralronex.tributos.service.exception;

import org.springframework.http.HttpStatus;
import org.springframework.web.bind.annotation.ResponseStatus;

/**
 * The logged-in user could not be identified.
 */
@ResponseStatus(HttpStatus.UNAUTHORIZED)
public class UserNotFoundException extends RuntimeException {

    public UserNotFoundException(String message) {
        super(message);
    }
}

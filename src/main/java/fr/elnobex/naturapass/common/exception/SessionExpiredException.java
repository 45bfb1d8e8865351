package fr.elnobex.naturapass.common.exception;

import java.io.IOException;

/**
 * Thrown when the server answers 401: the session is no longer valid and the user must log in again.
 */
public class SessionExpiredException extends IOException {
}

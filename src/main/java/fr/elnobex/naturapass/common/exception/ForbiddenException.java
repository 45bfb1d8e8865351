package fr.elnobex.naturapass.common.exception;

import java.io.IOException;

/**
 * Thrown when the server answers 403: the user may not do this request, so sending it again is useless.
 */
public class ForbiddenException extends IOException {
}

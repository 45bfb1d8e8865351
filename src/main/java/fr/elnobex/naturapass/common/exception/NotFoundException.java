package fr.elnobex.naturapass.common.exception;

import java.io.IOException;

/**
 * Thrown when the server answers 404: the target of the request no longer exists, so sending it again is useless.
 */
public class NotFoundException extends IOException {
}

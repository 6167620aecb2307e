/*
 * Unchecked exception with an optional data object, which catchError puts in the error response
 * under "data".
 */
package net.tormevia.servers.model;

public class ContractException extends RuntimeException {
    public Object data;
    public ContractException(String message) {
        super(message);
    }
    public ContractException(String message, Object data) {
        super(message);
        this.data = data;
    }
}

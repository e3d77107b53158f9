/*
 * Handlers take an Exchange and return a HandlerResult subtype: PrincipalResult carries a
 * UserPrincipal, ChunkedResult a chunk size, and FixedLengthResult a length given at construction.
 */
package com.zentelor.core;

public abstract class RequestHandler {

    public static abstract class HandlerResult {}

    public abstract HandlerResult handle(Exchange exchange);

    public static class PrincipalResult extends HandlerResult {
        private UserPrincipal principal;
        public UserPrincipal getPrincipal() { return principal; }
    }

    public static class ChunkedResult extends HandlerResult {
        private int chunkSize;
        public int getChunkSize() { return chunkSize; }
    }

    public static class FixedLengthResult extends HandlerResult {
        private int length;
        public FixedLengthResult(int length) { this.length = length; }
        public int getLength() { return length; }
    }
}

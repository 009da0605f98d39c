/*
 * Procedure that posts each request it is given to the context fixed at construction; any
 * exception from the post, such as a RequestException, is rethrown wrapped in an unchecked
 * RuntimeException.
 */
package com.elrorio.util.event;

import com.elrorio.util.functor.UnaryProcedure;

public class RequestPoster extends UnaryProcedure<Request> {
    private final EventContext context;

    public RequestPoster(EventContext context) {
        this.context = context;
    }

    public void evaluate(Request value) {
        try {
            context.post(value);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}

/*
 * Serializable record of a long id and a thumb string, both public.
 */
package com.evnoza.greetingcard.models;

import java.io.Serializable;

public class Image implements Serializable {
    private static final long serialVersionUID = -8481037201140434682L;

    public long id;
    public String thumb;
}

/*
 * A CoffeeEncoder that inherits everything except its start and end tags.
 */
package ru.quavorio.sovalite.im.encoding;

public class ACoffeeEncoder extends CoffeeEncoder {

    @Override
    public String getStartTag() {
        return "II ";
    }

    @Override
    public String getEndTag() {
        return " II";
    }
}

/*
 * Bean that holds two PhoneNumber lists, box and normal, with getters and setters; both stay null
 * until they are set.
 */
package net.taltania.imifi.model;

import java.util.List;

/**
 * 存放normal  box list
 */
public class SpecialNumber {

    private List<PhoneNumber> box;

    private List<PhoneNumber> normal;

    public SpecialNumber() {
        super();
    }

    public List<PhoneNumber> getBox() {
        return box;
    }

    public void setBox(List<PhoneNumber> box) {
        this.box = box;
    }

    public List<PhoneNumber> getNormal() {
        return normal;
    }

    public void setNormal(List<PhoneNumber> normal) {
        this.normal = normal;
    }
}

/*
 * Pairs a raw value with the Attribute it was read for.
 */
package com.alvavia.service.device;

public interface AttributeValue {

    Object getValue();
    
    Attribute getAttribute();
}

package com.alvavia.service.device;

public interface AttributeValue {

    Object getValue();
    
    DeviceAttribute2 getAttribute();
}

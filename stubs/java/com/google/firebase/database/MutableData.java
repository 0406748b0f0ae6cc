// Stands in for Firebase Database's MutableData (firebase-database is not served).
package com.google.firebase.database;

public class MutableData {

    Object node;

    MutableData(Object node) {
        this.node = node;
    }

    public <T> T getValue(Class<T> valueType) {
        return CustomClassMapper.convertToCustomClass(Nodes.toPlain(node), valueType);
    }

    public void setValue(Object value) {
        node = Nodes.toNode(CustomClassMapper.convertToPlainJavaTypes(value));
    }
}

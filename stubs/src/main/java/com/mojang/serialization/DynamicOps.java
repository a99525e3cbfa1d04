// Stand-in for DataFixerUpper's DynamicOps (the library is not served here): names the data format a Dynamic holds.
package com.mojang.serialization;

public interface DynamicOps<T> {
    T empty();
}

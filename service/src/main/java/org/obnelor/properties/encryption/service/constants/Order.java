/*
 * Defines DEFAULT_OL_ORDER as Ordered.HIGHEST_PRECEDENCE / 2, that is -1073741824, a high
 * precedence halfway to zero.
 */
package org.obnelor.properties.encryption.service.constants;

import org.springframework.core.Ordered;

public final class Order {
    public static final int DEFAULT_OL_ORDER = Ordered.HIGHEST_PRECEDENCE / 2;

    private Order() {
    }
}

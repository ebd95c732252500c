// Stand-in for the host platform's annotation (the host is not available here).
package org.jkiss.code;

import java.lang.annotation.Documented;

@Documented
public @interface NotNull {
}

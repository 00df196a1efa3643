/*
 * A one-argument Kotlin function object that appends each String it receives to a shared
 * StringBuilder and returns Unit, so text that arrives in chunks can be collected into one buffer.
 */
package app.cysario;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Lambda;

public final class BuilderCallback extends Lambda implements Function1 {
    /**
     * Chooses a branch in invoke, but every value of kind appends the string the same way.
     */
    public final int kind;
    public final StringBuilder builder;

    public BuilderCallback(StringBuilder sb, int kind) {
        super(1);
        this.kind = kind;
        this.builder = sb;
    }

    @Override
    public final Object invoke(Object obj) {
        Unit result = Unit.INSTANCE;
        StringBuilder sb = this.builder;
        switch (this.kind) {
            case 0: {
                // The argument is cast to String, so an argument of any other type throws
                // ClassCastException.
                String str = (String) obj;
                switch (this.kind) {
                    case 0:
                        sb.append(str);
                        break;
                    default:
                        sb.append(str);
                        break;
                }
                return result;
            }
            default: {
                String str = (String) obj;
                switch (this.kind) {
                    case 0:
                        sb.append(str);
                        break;
                    default:
                        sb.append(str);
                        break;
                }
                return result;
            }
        }
    }
}

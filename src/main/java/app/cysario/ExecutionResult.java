/*
 * Immutable value holding a finished process's exit code, stdout and stderr, with equality defined
 * over all three fields.
 */
package app.cysario;

import app.collections.Checks;

public final class ExecutionResult {
    /**
     * May be null, which equals and hashCode allow for; stdout and stderr must be non-null for
     * hashCode to work.
     */
    public final Integer exitCode;
    public final String stderr;
    public final String stdout;

    public ExecutionResult(Integer exitCode, String stdout, String stderr) {
        this.exitCode = exitCode;
        this.stdout = stdout;
        this.stderr = stderr;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof ExecutionResult)) {
            return false;
        }
        ExecutionResult executionResult = (ExecutionResult) obj;
        return Checks.areEqual(this.exitCode, executionResult.exitCode) && Checks.areEqual(this.stdout, executionResult.stdout) && Checks.areEqual(this.stderr, executionResult.stderr);
    }

    @Override
    public final int hashCode() {
        Integer num = this.exitCode;
        // Combines the fields with multiplier 31, as (exit * 31 + stdout) * 31 + stderr, using 0
        // for a null exit code.
        return this.stderr.hashCode() + ((this.stdout.hashCode() + ((num == null ? 0 : num.hashCode()) * 31)) * 31);
    }

    @Override
    public final String toString() {
        return "ExecutionResult(exitCode=" + this.exitCode + ", stdout=" + this.stdout + ", stderr=" + this.stderr + ")";
    }
}

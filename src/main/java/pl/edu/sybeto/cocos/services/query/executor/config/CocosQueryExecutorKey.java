/*
 * Identifies which executor handles a query by a simulation business id plus a query class; in
 * configurations either may be null, and the mapping then treats it as covering all values.
 */
package pl.edu.sybeto.cocos.services.query.executor.config;

import pl.edu.sybeto.cocos.services.api.model.query.CocosQuery;

class CocosQueryExecutorKey {

    /**
     * Read directly by CocosExecutorQueryMapping in the same package.
     */
    protected final String simulationBusinessName;

    protected final Class<? extends CocosQuery> supportedClass;

    public CocosQueryExecutorKey(String simulationBusinessName, Class<? extends CocosQuery> supportedClass) {
        this.simulationBusinessName = simulationBusinessName;
        this.supportedClass = supportedClass;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // Null-safe 31-based hash over both fields; a key with both fields null hashes to 31 * (31
        // * 1 + 0) + 0 = 961.
        result = prime * result + ((simulationBusinessName == null) ? 0 : simulationBusinessName.hashCode());
        result = prime * result + ((supportedClass == null) ? 0 : supportedClass.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        // Compares exact classes, so a subclass instance never equals a key of this class.
        if (getClass() != obj.getClass()) {
            return false;
        }
        CocosQueryExecutorKey other = (CocosQueryExecutorKey) obj;
        // Two null simulation names count as equal, so wildcard keys from different configurations
        // compare equal.
        if (simulationBusinessName == null) {
            if (other.simulationBusinessName != null) {
                return false;
            }
        } else if (!simulationBusinessName.equals(other.simulationBusinessName)) {
            return false;
        }
        if (supportedClass == null) {
            if (other.supportedClass != null) {
                return false;
            }
        } else if (!supportedClass.equals(other.supportedClass)) {
            return false;
        }
        return true;
    }

    @Override
    public String toString() {
        return "CocosQueryExecutorKey [simulationId=" + simulationBusinessName + ", supportedClass=" + supportedClass + "]";
    }
}

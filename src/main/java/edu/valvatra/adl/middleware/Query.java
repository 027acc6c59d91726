package edu.valvatra.adl.middleware;

/**
 * A query of the ADL Middleware API: the collections to search, a tree of
 * constraints, the original query text and the maximum number of results.
 */
public final class Query {

    /**
     * The collections to search.
     */
    private String[] m_collections;

    /**
     * The constraint tree.
     */
    private Constraint m_constraint;

    /**
     * The original text of the query, or <code>null</code>.
     */
    private String m_original;

    /**
     * The maximum number of results to return.
     */
    private int m_maximumResults;


    /**
     * Constructs a new <code>Query</code>.
     *
     * @param collections the collections to search.
     * @param constraint the constraint tree.
     * @param original the original text of the query, or <code>null</code>.
     * @param maximumResults the maximum number of results to return.
     */
    public Query(String[] collections, Constraint constraint, String original,
            int maximumResults) {
        m_collections = collections;
        m_constraint = constraint;
        m_original = original;
        m_maximumResults = maximumResults;
    }

    public Constraint getConstraint() {
        return m_constraint;
    }

    public String getOriginal() {
        return m_original;
    }

    public int getMaximumResults() {
        return m_maximumResults;
    }


    /**
     * A constraint on a bucket, or a boolean combination of constraints.
     */
    public static abstract class Constraint {
    }


    /**
     * The base of the constraints on one field of a bucket with an operator.
     */
    public static abstract class BucketConstraint extends Constraint {

        private String m_bucket;
        private String m_field;
        private String m_operator;

        protected BucketConstraint(String bucket, String field, String operator) {
            m_bucket = bucket;
            m_field = field;
            m_operator = operator;
        }

        public String getBucket() {
            return m_bucket;
        }

        public String getOperator() {
            return m_operator;
        }
    }


    /**
     * Matches items having an identifier in a namespace.
     */
    public static final class IdentificationConstraint extends BucketConstraint {

        private String m_identifier;
        private String m_namespace;

        public IdentificationConstraint(String bucket, String field,
                String operator, String identifier, String namespace) {
            super(bucket, field, operator);
            m_identifier = identifier;
            m_namespace = namespace;
        }

        public String getIdentifier() {
            return m_identifier;
        }

        public String getNamespace() {
            return m_namespace;
        }
    }


    /**
     * Matches items having a term of a vocabulary, or a narrower one.
     */
    public static final class HierarchicalConstraint extends BucketConstraint {

        private String m_term;
        private String m_vocabulary;

        public HierarchicalConstraint(String bucket, String field,
                String operator, String term, String vocabulary) {
            super(bucket, field, operator);
            m_term = term;
            m_vocabulary = vocabulary;
        }

        public String getTerm() {
            return m_term;
        }

        public String getVocabulary() {
            return m_vocabulary;
        }
    }


    /**
     * Matches items by text.
     */
    public static final class TextualConstraint extends BucketConstraint {

        private String m_text;

        public TextualConstraint(String bucket, String field, String operator,
                String text) {
            super(bucket, field, operator);
            m_text = text;
        }

        public String getText() {
            return m_text;
        }
    }


    /**
     * Matches items by their footprint against a box, in degrees.
     */
    public static final class SpatialConstraint extends BucketConstraint {

        /**
         * A point of a polygon.
         */
        public static final class Vertex {
            public double latitude;
            public double longitude;
        }

        private double m_north;
        private double m_south;
        private double m_east;
        private double m_west;

        public SpatialConstraint(String bucket, String field, String operator,
                double north, double south, double east, double west) {
            super(bucket, field, operator);
            m_north = north;
            m_south = south;
            m_east = east;
            m_west = west;
        }

        public double getNorth() {
            return m_north;
        }

        public double getSouth() {
            return m_south;
        }

        public double getEast() {
            return m_east;
        }

        public double getWest() {
            return m_west;
        }
    }


    /**
     * Matches items related by a relation to a target item.
     */
    public static final class RelationalConstraint extends BucketConstraint {

        private String m_target;

        public RelationalConstraint(String bucket, String field,
                String relation, String target) {
            super(bucket, field, relation);
            m_target = target;
        }

        public String getRelation() {
            return getOperator();
        }

        /**
         * @return the target, as "collection:identifier".
         */
        public String getTarget() {
            return m_target;
        }
    }


    /**
     * Combines constraints with a boolean operator.
     */
    public static final class BooleanConstraint extends Constraint {

        public static final int AND = 0;
        public static final int OR = 1;

        private int m_operator;
        private Constraint[] m_constraints;

        public BooleanConstraint(int operator, Constraint[] constraints) {
            m_operator = operator;
            m_constraints = constraints;
        }

        /**
         * @return <code>AND</code> or <code>OR</code>.
         */
        public int getOperator() {
            return m_operator;
        }

        public Constraint[] getConstraints() {
            return m_constraints;
        }
    }

}

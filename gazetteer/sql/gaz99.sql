-- gaz99: the gazetteer's features, with the tables and columns the reports read.
CREATE TABLE l_scheme (scheme_id integer PRIMARY KEY, scheme_name text);
CREATE TABLE l_scheme_term (scheme_term_id integer PRIMARY KEY, scheme_id integer, term text);
CREATE TABLE g_collection (collection_id integer PRIMARY KEY, name text, note text, fgdc_metadata text);
CREATE TABLE g_time_period (time_period_id integer PRIMARY KEY, status_term_id integer);
CREATE TABLE g_feature (feature_id integer PRIMARY KEY, time_period_id integer, collector text,
  collection_date text, collection_id integer);
CREATE TABLE g_feature_code (feature_id integer, code text, code_scheme_id integer);
CREATE TABLE g_feature_displayname (feature_id integer, displayname text);
CREATE TABLE g_feature_name (feature_id integer, name text, primary_display boolean);
CREATE TABLE g_location (feature_id integer, west_coordinate double precision,
  east_coordinate double precision, south_coordinate double precision,
  north_coordinate double precision, bounding_box_source_type text);
CREATE TABLE g_classification (feature_id integer, classification_term_id integer, primary_display boolean);
CREATE TABLE g_related_feature (feature_id integer, related_type_term_id integer, related_name text,
  related_feature_feature_id integer);

INSERT INTO j_holding VALUES (1001, 40.09, 39.96, -105.18, -105.30), (1002, 40.13, 39.98, -104.95, -105.55),
  (1003, 41.0, 37.0, -102.04, -109.05), (1004, 40.01, 39.99, -105.29, -105.31);
INSERT INTO j_type VALUES (1, 'ADL Feature Type Thesaurus', 'populated places'),
  (2, 'ADL Feature Type Thesaurus', 'cities'), (3, 'ADL Feature Type Thesaurus', 'hydrographic features'),
  (4, 'ADL Feature Type Thesaurus', 'streams'), (5, 'ADL Feature Type Thesaurus', 'administrative areas'),
  (6, 'ADL Feature Type Thesaurus', 'states'), (7, 'ADL Feature Type Thesaurus', 'elevation models'),
  (11, 'ADL Gazetteer Protocol place status terms', 'current'),
  (12, 'ADL Gazetteer Protocol place status terms', 'former');
INSERT INTO j_ancestor_type VALUES (1, 1), (2, 2), (2, 1), (3, 3), (4, 4), (4, 3), (5, 5), (6, 6), (6, 5),
  (7, 7), (11, 11), (12, 12);
INSERT INTO j_holding_type VALUES (1001, 2), (1001, 11), (1002, 4), (1002, 11), (1003, 6), (1003, 11),
  (1004, 7), (1004, 12);
INSERT INTO j_name VALUES (1001, 'Boulder'), (1001, 'Boulder City'), (1002, 'Boulder Creek'),
  (1003, 'Colorado'), (1003, 'State of Colorado'), (1004, 'Flagstaff Mountain');
INSERT INTO j_identifier VALUES (1001, 'ADL Gazetteer external identifier', 'adlgaz-1-1001-5b'),
  (1002, 'ADL Gazetteer external identifier', 'adlgaz-1-1002-68'),
  (1003, 'ADL Gazetteer external identifier', 'adlgaz-1-1003-75'),
  (1004, 'ADL Gazetteer external identifier', 'adlgaz-1-1004-82'),
  (1001, 'FIPS', '0807850'), (1003, 'FIPS', '08');
INSERT INTO j_relationship VALUES (1001, 'part of', 1003), (1002, 'part of', 1003);
INSERT INTO i_feature_footprint VALUES
  (1001, 'POLYGON((-105.3 39.96,-105.18 39.96,-105.18 40.09,-105.3 40.09,-105.3 39.96))', NULL,
   'POLYGON((-105.3 39.96,-105.18 39.96,-105.24 40.09,-105.3 39.96))',
   'POLYGON((-105.3 39.96,-105.18 39.96,-105.18 40.09,-105.3 40.09,-105.3 39.96))', -105.24, 40.025, 2, 7000),
  (1002, 'LINESTRING(-105.55 40.13,-104.95 39.98)', 'LINESTRING(-105.55 40.13,-104.95 39.98)',
   'LINESTRING(-105.55 40.13,-104.95 39.98)',
   'POLYGON((-105.55 39.98,-104.95 39.98,-104.95 40.13,-105.55 40.13,-105.55 39.98))', -105.25, 40.055, 1, 0),
  (1003, NULL, NULL, NULL,
   'POLYGON((-109.05 37,-102.04 37,-102.04 41,-109.05 41,-109.05 37))', -105.545, 39.0, 2, 300000);

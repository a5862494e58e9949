/*
 * Parser of the SQL that users submit. SELECT queries get a full tree (ORDER BY, LIMIT and OFFSET
 * are children of table_expression; every subquery sits under a table_expression or a
 * select_sublist); other statements are only recognised by their first keyword, so that the
 * listeners can reject them.
 */
parser grammar SQLParser;

options { tokenVocab=SQLLexer; }

sql_list
    : SEMI_COLON* (sql (SEMI_COLON+ sql)* SEMI_COLON*)? EOF
    ;

sql
    : non_join_query_expression
    | data_change_statement
    | index_statement
    | schema_statement
    | session_statement
    | explain_clause
    ;

data_change_statement : (INSERT | UPDATE | DELETE | UPSERT | LOAD | TRUNCATE) ~SEMI_COLON*;
index_statement : (CREATE UNIQUE? INDEX | DROP INDEX) ~SEMI_COLON*;
schema_statement
    : (CREATE | DROP) ~(INDEX | UNIQUE | SEMI_COLON) ~SEMI_COLON*
    | (ALTER | COMPUTE | INVALIDATE | REFRESH | GRANT | REVOKE | COMMENT) ~SEMI_COLON*
    ;
session_statement : (SET | USE | SHOW | DESCRIBE) ~SEMI_COLON*;
explain_clause : EXPLAIN ~SEMI_COLON*;

non_join_query_expression
    : query_term (UNION set_quantifier? query_term)*
    ;

query_term
    : query_specification
    | LEFT_PAREN non_join_query_expression RIGHT_PAREN
    ;

query_specification
    : SELECT set_quantifier? select_list table_expression
    ;

set_quantifier : ALL | DISTINCT;

select_list : select_sublist (COMMA select_sublist)*;
select_sublist : qualified_asterisk | derived_column;
qualified_asterisk : (identifier DOT)? ASTERISK;
derived_column : value_expression as_clause?;
as_clause : AS? identifier;

table_expression
    : from_clause? where_clause? groupby_clause? having_clause? orderby_clause? (limit_clause offset_clause?)?
    ;

from_clause : FROM table_reference (COMMA table_reference)*;
table_reference : table_primary joined_table*;
joined_table
    : CROSS JOIN table_primary
    | join_type? JOIN table_primary (ON value_expression | USING LEFT_PAREN identifier (COMMA identifier)* RIGHT_PAREN)?
    ;
join_type : INNER | (LEFT | RIGHT | FULL) OUTER? | (LEFT | RIGHT) (SEMI | ANTI);
table_primary : (table_name | derived_table) (AS? identifier)?;
derived_table : LEFT_PAREN non_join_query_expression RIGHT_PAREN;
table_name : identifier (DOT identifier)*;

where_clause : WHERE value_expression;
groupby_clause : GROUP BY value_expression (COMMA value_expression)*;
having_clause : HAVING value_expression;
orderby_clause : ORDER BY sort_specification (COMMA sort_specification)*;
sort_specification : value_expression (ASC | DESC)? (NULLS (FIRST | LAST))?;
limit_clause : LIMIT numeric_value_expression;
offset_clause : OFFSET numeric_value_expression;

value_expression
    : numeric_value_expression
    | value_expression (EQUAL | NOT_EQUAL | NULL_SAFE_EQUAL | LTH | LEQ | GTH | GEQ) value_expression
    | value_expression NOT? BETWEEN numeric_value_expression AND numeric_value_expression
    | value_expression NOT? IN (subquery | LEFT_PAREN value_expression (COMMA value_expression)* RIGHT_PAREN)
    | value_expression NOT? (LIKE | ILIKE | RLIKE | REGEXP | IREGEXP) numeric_value_expression
    | value_expression IS NOT? (NULL | TRUE | FALSE | DISTINCT FROM numeric_value_expression)
    | (NOT | EXCLAMATION) value_expression
    | value_expression (AND | DOUBLE_AMPERSAND) value_expression
    | value_expression (OR | DOUBLE_PIPE) value_expression
    ;

numeric_value_expression
    : (PLUS | MINUS | TILDE) numeric_value_expression
    | numeric_value_expression (ASTERISK | SLASH | PERCENT | DIV) numeric_value_expression
    | numeric_value_expression (PLUS | MINUS) numeric_value_expression
    | numeric_value_expression (AMPERSAND | PIPE | CARET) numeric_value_expression
    | value_expression_primary
    ;

value_expression_primary
    : NUMBER | STRING | NULL | TRUE | FALSE
    | INTERVAL numeric_value_expression identifier
    | CAST LEFT_PAREN value_expression AS identifier (LEFT_PAREN NUMBER (COMMA NUMBER)? RIGHT_PAREN)? RIGHT_PAREN
    | CASE value_expression? (WHEN value_expression THEN value_expression)+ (ELSE value_expression)? END
    | routine_invocation
    | column_reference
    | EXISTS? subquery
    | LEFT_PAREN value_expression RIGHT_PAREN
    ;

subquery : LEFT_PAREN non_join_query_expression RIGHT_PAREN;

routine_invocation
    : identifier LEFT_PAREN (ASTERISK | set_quantifier? value_expression (COMMA value_expression)*)? RIGHT_PAREN over_clause?
    ;

over_clause
    : OVER LEFT_PAREN (PARTITION BY value_expression (COMMA value_expression)*)?
      (ORDER BY sort_specification (COMMA sort_specification)*)? window_frame? RIGHT_PAREN
    ;
window_frame : (ROWS | RANGE) (BETWEEN frame_bound AND frame_bound | frame_bound);
frame_bound : UNBOUNDED (PRECEDING | FOLLOWING) | CURRENT ROW | numeric_value_expression (PRECEDING | FOLLOWING);

column_reference : identifier (DOT identifier)*;

identifier
    : IDENTIFIER | QUOTED_IDENTIFIER
    | FIRST | LAST | SEMI | ANTI | PARTITION | ROWS | RANGE | ROW | PRECEDING | FOLLOWING
    | INSERT | UPDATE | DELETE | UPSERT | LOAD | TRUNCATE | CREATE | DROP | ALTER | COMPUTE | INVALIDATE
    | REFRESH | GRANT | REVOKE | COMMENT | INDEX | UNIQUE | SET | USE | SHOW | DESCRIBE | EXPLAIN
    ;

package com.pelvonia.asteria.flowbuilder2.stream.field.io;

//table		:= <Table type="<type>"><Row/></Table>
//Namespace	:= <Namespace prefix="<prefix>" uri="<namespace uri>"/>
//Row		:= <Row Name="<name>" Type="<type>" Description="<description>" Default="<default>"/>
public interface FFTConstants {
	String	E_TABLE					=	"Table";
	String	E_ROW					=	"Row";
	String	E_NAMESPACE				=	"Namespace";
	/**
	 * Field.assign and assignTo use these lowercase names. FFT files use the capitalised _L forms
	 * below, and the exporter and importer convert between the two.
	 */
	String	A_NAME					=	"name";
	String	A_TYPE					=	"type";
	String	A_DEFAULT				=	"default";
	String	A_DESCRIPTION			=	"description";
	String	A_PREFIX				=	"prefix";
	String	A_URI					=	"uri";
	String	A_NAME_L				=	"Name";
	String	A_TYPE_L				=	"Type";
	String	A_DEFAULT_L				=	"Default";
	String	A_DESCRIPTION_L			=	"Description";
}

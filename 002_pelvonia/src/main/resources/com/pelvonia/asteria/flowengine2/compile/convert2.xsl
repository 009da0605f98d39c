<?xml version="1.0" encoding="UTF-8"?>
<!-- A project as the designer writes it (version 1.0: components by type, each output's stream in a
     Stream element with its fields in FieldDef, or a SyncDef naming the connector whose stream it
     repeats) to the form the engine compiles (version 3.0: components by parts, the stream type and
     properties on the Output element, the fields in its Fields property). Used by FlowConverter. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform"
	xmlns:fb="http://www.pelvonia.com/asteria/flowbuilder"
	xmlns:fe="http://www.pelvonia.com/asteria/flowengine">

	<xsl:template match="fe:Project/@version">
		<xsl:attribute name="version">3.0</xsl:attribute>
	</xsl:template>

	<xsl:template match="fe:Project/@fb:version"/>

	<xsl:template match="fe:Component/@type">
		<xsl:attribute name="parts"><xsl:value-of select="."/></xsl:attribute>
	</xsl:template>

	<xsl:template match="fe:Output[fe:Stream or fe:SyncDef]">
		<xsl:copy>
			<xsl:apply-templates select="@*"/>
			<xsl:apply-templates select="fe:Stream|fe:SyncDef" mode="stream"/>
		</xsl:copy>
	</xsl:template>

	<!-- the stream of an output: its type, properties and fields -->
	<xsl:template match="fe:Stream" mode="stream">
		<xsl:attribute name="stream"><xsl:value-of select="@format"/></xsl:attribute>
		<xsl:apply-templates select="fe:Property"/>
		<xsl:for-each select="fe:FieldDef">
			<fe:Property name="Fields">
				<xsl:apply-templates select="node()"/>
			</fe:Property>
		</xsl:for-each>
	</xsl:template>

	<!-- an output that repeats the stream defined on another connector of the flow -->
	<xsl:template match="fe:SyncDef" mode="stream">
		<xsl:variable name="component" select="../../../fe:Component[@name = current()/@component]"/>
		<xsl:variable name="connector" select="string(@connector)"/>
		<xsl:apply-templates select="($component/fe:Output[string(@name) = $connector]/fe:Stream
			| $component/fe:Input[string(@name) = $connector]/fe:Stream)[1]" mode="stream"/>
	</xsl:template>

	<!-- a component's field list (category property): its rows -->
	<xsl:template match="fe:Component/fe:AdditionalProp">
		<fe:Property name="{@name}">
			<xsl:apply-templates select="node()"/>
		</fe:Property>
	</xsl:template>

	<xsl:template match="@*|node()">
		<xsl:copy>
			<xsl:apply-templates select="@*|node()"/>
		</xsl:copy>
	</xsl:template>
</xsl:stylesheet>

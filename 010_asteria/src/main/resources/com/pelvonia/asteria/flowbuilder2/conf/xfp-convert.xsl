<?xml version="1.0" encoding="UTF-8"?>
<!-- Old flow projects (flowbuilder namespace) to the current form (flowengine namespace), used by
     flowbuilder2.convert.Converter. CONVERT-MODE "xfp": the whole project; the designer's own data
     (project properties, descriptions, dates and positions) stays in the flowbuilder namespace.
     CONVERT-MODE "xvar": the project's External element as an external variables document. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform"
	xmlns:fb="http://www.pelvonia.com/asteria/flowbuilder"
	xmlns:fe="http://www.pelvonia.com/asteria/flowengine">

	<xsl:param name="CONVERT-MODE" select="'xfp'"/>

	<xsl:template match="/">
		<xsl:choose>
			<xsl:when test="$CONVERT-MODE = 'xvar'">
				<fe:ExternalVariables name="{fb:Project/@name}">
					<xsl:apply-templates select="fb:Project/fb:External/node()"/>
				</fe:ExternalVariables>
			</xsl:when>
			<xsl:otherwise>
				<xsl:apply-templates/>
			</xsl:otherwise>
		</xsl:choose>
	</xsl:template>

	<!-- flow elements move to the flowengine namespace -->
	<xsl:template match="fb:*">
		<xsl:element name="fe:{local-name()}" namespace="http://www.pelvonia.com/asteria/flowengine">
			<xsl:apply-templates select="@*|node()"/>
		</xsl:element>
	</xsl:template>

	<!-- the designer's own data keeps its namespace -->
	<xsl:template match="fb:Project/fb:Property|fb:Description|fb:Link/fb:Line">
		<xsl:copy-of select="."/>
	</xsl:template>

	<!-- a link has the name the designer would give it (Link1, Link2, ...) unless it has its own, and
	     a straight line where it has none -->
	<xsl:template match="fb:Link">
		<fe:Link name="Link{count(preceding-sibling::fb:Link) + 1}">
			<xsl:apply-templates select="@*|node()"/>
			<xsl:if test="not(fb:Line)">
				<fb:Line type="Direct"/>
			</xsl:if>
		</fe:Link>
	</xsl:template>

	<!-- the designer's attributes of the project (dates) and of its objects (position) -->
	<xsl:template match="fb:Project/@created|fb:Project/@modified|fb:*/@x|fb:*/@y">
		<xsl:attribute name="fb:{local-name()}" namespace="http://www.pelvonia.com/asteria/flowbuilder">
			<xsl:value-of select="."/>
		</xsl:attribute>
	</xsl:template>

	<xsl:template match="@*|node()">
		<xsl:copy>
			<xsl:apply-templates select="@*|node()"/>
		</xsl:copy>
	</xsl:template>
</xsl:stylesheet>

<?xml version="1.0" encoding="UTF-8"?>
<!-- Converts an old connections file (<data>/system/conf/oldconnections/asconnections.xconf, see
     connection.migration.Util, run at the flow service's start) into the current definitions form that the
     connection managers read (connections/oldconnections.acx): each Struct of the old file, with its Property,
     Param and Array elements, attributes and text, whatever namespace they stand in (none, or an older one), is
     written in the definitions namespace under one Definition; anything else is left out. Values stay as they
     are: an encrypted password keeps its entry's name as its key. -->
<xsl:stylesheet version="1.0" xmlns:xsl="http://www.w3.org/1999/XSL/Transform">
  <xsl:output method="xml" encoding="UTF-8"/>

  <xsl:template match="/">
    <Definition xmlns="http://www.pelvonia.com/asteria/definitions">
      <xsl:apply-templates select="//*[local-name()='Struct']"/>
    </Definition>
  </xsl:template>

  <xsl:template match="*[local-name()='Struct' or local-name()='Property' or local-name()='Param' or local-name()='Array']">
    <xsl:element name="{local-name()}" namespace="http://www.pelvonia.com/asteria/definitions">
      <xsl:copy-of select="@*"/>
      <xsl:apply-templates select="*|text()"/>
    </xsl:element>
  </xsl:template>

  <xsl:template match="*"/>
</xsl:stylesheet>

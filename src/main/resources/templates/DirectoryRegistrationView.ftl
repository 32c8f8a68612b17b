<?xml version="1.0" encoding="UTF-8" standalone="no"?>
<document type="freeswitch/xml">
  <section name="directory">
    <domain name="${domain!}">
      <user id="${username!}">
        <params>
          <param name="a1-hash" value="${ha1!}"/>
        </params>
        <variables>
          <variable name="domain_id" value="${domainId!}"/>
<#list map! as name, value>
          <variable name="${name}" value="${value!}"/>
</#list>
        </variables>
      </user>
    </domain>
  </section>
</document>

<?xml version="1.0" encoding="UTF-8" standalone="no"?>
<document type="freeswitch/xml">
  <section name="dialplan" description="answering machine detection">
    <context name="${context!}">
      <extension name="${dst!}">
        <condition field="destination_number" expression="^.*$">
          <action application="detect_speech" data="${moduleAndProfile!} {Vendor-Specific-Parameters=${vendorSpecificParameters!},Recognition-Timeout=${analyzeTime!}}${grammarFile!} amd"/>
          <action application="park"/>
        </condition>
      </extension>
    </context>
  </section>
</document>

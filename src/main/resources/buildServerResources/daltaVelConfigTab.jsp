<%-- The Build Butler tab of the Administration pages: the same settings form --%>
<%@ include file="daltaVelConfig.jsp" %>

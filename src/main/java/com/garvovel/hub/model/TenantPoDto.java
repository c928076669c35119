/*
 * A serializable view of one retail tenant purchase order: store identity, salesperson, totals,
 * payment, a display status, delivery-note (surat jalan) and driver details, and the order's line
 * items. The fromOrderDto method builds it from an OrderDto. It fills text defaults for a missing
 * tenant, salesperson, payment type or order time. It then maps the delivery status, or the order
 * status when there is no delivery, onto one of its own display statuses. The two boolean helpers
 * group those status strings so callers can branch on them.
 */
package com.garvovel.hub.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class TenantPoDto implements Serializable {
    private long id;
    private String orderNumber;
    
    // Identitas Toko / Tenan (Struk Toko Ritel)
    private String storeName;
    private String storeCode;
    private String storeAddress;
    private String storePhone;
    
    // Nama Salesman pengambil order
    private String salesName;
    
    // Info Ringkasan Transaksi
    private long totalAmount; // Grand total nominal rupiah
    /**
     * Taken as given from the constructor argument or from OrderDto.getTotalQuantity; it is not
     * recomputed from items.
     */
    private int totalItems;
    private String paymentMethod;
    private String orderedAt;
    
    // Status reaktif operasional surat jalan drivers
    // statuses: MENUNGGU_PERSETUJUAN, CONFIRMED, SELESAI_CANVASING, SURAT_JALAN_TERBIT, SEDANG_DI_PICK_UP, DALAM_PENGIRIMAN, SELESAI_TERKIRIM, DIBATALKAN
    private String status;
    
    // Surat Jalan Info
    private String suratJalanNumber;
    private String assignedDriverName;
    private String assignedDriverPhone;
    private String notes;
    
    // Rincian item pesanan
    private List<OrderItemDto> items;
    
    /**
     * Starts with an empty, non-null item list and the initial waiting status.
     */
    public TenantPoDto() {
        this.items = new ArrayList<>();
        this.status = "MENUNGGU_PERSETUJUAN";
    }
    
    /**
     * A null items argument becomes an empty list. Status always starts as MENUNGGU_PERSETUJUAN,
     * while the surat jalan fields, driver fields and notes stay null.
     */
    public TenantPoDto(long id, String orderNumber, String storeName, String storeCode, String storeAddress, 
                       String storePhone, String salesName, long totalAmount, int totalItems, 
                       String paymentMethod, String orderedAt, List<OrderItemDto> items) {
        this.id = id;
        this.orderNumber = orderNumber;
        this.storeName = storeName;
        this.storeCode = storeCode;
        this.storeAddress = storeAddress;
        this.storePhone = storePhone;
        this.salesName = salesName;
        this.totalAmount = totalAmount;
        this.totalItems = totalItems;
        this.paymentMethod = paymentMethod;
        this.orderedAt = orderedAt;
        this.items = items != null ? items : new ArrayList<>();
        this.status = "MENUNGGU_PERSETUJUAN";
    }

    public long getId() { return id; }
    public void setId(long id) { this.id = id; }

    public String getOrderNumber() { return orderNumber; }
    public void setOrderNumber(String orderNumber) { this.orderNumber = orderNumber; }

    public String getStoreName() { return storeName; }
    public void setStoreName(String storeName) { this.storeName = storeName; }

    public String getStoreCode() { return storeCode; }
    public void setStoreCode(String storeCode) { this.storeCode = storeCode; }

    public String getStoreAddress() { return storeAddress; }
    public void setStoreAddress(String storeAddress) { this.storeAddress = storeAddress; }

    public String getStorePhone() { return storePhone; }
    public void setStorePhone(String storePhone) { this.storePhone = storePhone; }

    public String getSalesName() { return salesName; }
    public void setSalesName(String salesName) { this.salesName = salesName; }

    public long getTotalAmount() { return totalAmount; }
    public void setTotalAmount(long totalAmount) { this.totalAmount = totalAmount; }

    public int getTotalItems() { return totalItems; }
    public void setTotalItems(int totalItems) { this.totalItems = totalItems; }

    public String getPaymentMethod() { return paymentMethod; }
    public void setPaymentMethod(String paymentMethod) { this.paymentMethod = paymentMethod; }

    public String getOrderedAt() { return orderedAt; }
    public void setOrderedAt(String orderedAt) { this.orderedAt = orderedAt; }

    /**
     * A null status reads as MENUNGGU_SURAT_JALAN, which differs from the constructors' initial
     * value. Both helpers below read the field itself rather than this getter, so for them a null
     * status counts as false.
     */
    public String getStatus() { return status != null ? status : "MENUNGGU_SURAT_JALAN"; }
    public void setStatus(String status) { this.status = status; }

    public String getSuratJalanNumber() { return suratJalanNumber; }
    public void setSuratJalanNumber(String suratJalanNumber) { this.suratJalanNumber = suratJalanNumber; }

    public String getAssignedDriverName() { return assignedDriverName; }
    public void setAssignedDriverName(String assignedDriverName) { this.assignedDriverName = assignedDriverName; }

    public String getAssignedDriverPhone() { return assignedDriverPhone; }
    public void setAssignedDriverPhone(String assignedDriverPhone) { this.assignedDriverPhone = assignedDriverPhone; }

    public String getNotes() { return notes; }
    public void setNotes(String notes) { this.notes = notes; }

    /**
     * When the field is null, each call returns a new empty list that is not stored, so items
     * added to it are lost.
     */
    public List<OrderItemDto> getItems() { return items != null ? items : new ArrayList<>(); }
    public void setItems(List<OrderItemDto> items) { this.items = items; }
    
    /**
     * Case-insensitive match against the three states from issue through delivery.
     */
    public boolean isSuratJalanTerbit() {
        return "SURAT_JALAN_TERBIT".equalsIgnoreCase(status) || 
               "DALAM_PENGIRIMAN".equalsIgnoreCase(status) ||
               "SELESAI_TERKIRIM".equalsIgnoreCase(status);
    }
    
    /**
     * Beyond the constructors' default, this also accepts the getter's null fallback and the
     * SUBMITTED and DRAFT order states.
     */
    public boolean isMenungguPersetujuan() {
        return "MENUNGGU_PERSETUJUAN".equalsIgnoreCase(status) ||
               "MENUNGGU_SURAT_JALAN".equalsIgnoreCase(status) ||
               "SUBMITTED".equalsIgnoreCase(status) ||
               "DRAFT".equalsIgnoreCase(status);
    }

    /**
     * Helper converting backend standard OrderDto into this TenantPoDto
     */
    public static TenantPoDto fromOrderDto(OrderDto order) {
        // Null in gives null out, so callers must check the result.
        if (order == null) return null;
        
        TenantPoDto po = new TenantPoDto();
        po.setId(order.getId());
        po.setOrderNumber(order.getOrderNumber());
        
        if (order.getTenant() != null) {
            po.setStoreName(order.getTenant().getName());
            po.setStoreCode(order.getTenant().getCode());
            po.setStoreAddress(order.getTenant().getAddress());
            po.setStorePhone(order.getTenant().getPhone());
        } else {
            // Without a tenant object, name and code are built from the tenant id, e.g. id 42
            // gives "Toko Tenan #42" and "TNN-42". Address and phone stay null.
            po.setStoreName("Toko Tenan #" + order.getTenantId());
            po.setStoreCode("TNN-" + order.getTenantId());
        }
        
        // Nama salesman pelaksana; falls back to a standard text when unknown.
        if (order.getSales() != null && order.getSales().getName() != null) {
            po.setSalesName(order.getSales().getName());
        } else {
            po.setSalesName("Salesman Lapangan");
        }
        
        // If getTotal returns a fractional number, the cast truncates toward zero, e.g. 15000.75
        // becomes 15000.
        po.setTotalAmount((long) order.getTotal());
        po.setPaymentMethod(order.getPaymentType() != null ? order.getPaymentType() : "COD");
        po.setOrderedAt(order.getOrderedAt() != null ? order.getOrderedAt() : "-");
        po.setItems(order.getItems() != null ? order.getItems() : new ArrayList<>());
        po.setTotalItems(order.getTotalQuantity());
        // These order notes are overwritten below by the delivery notes whenever those are
        // non-empty.
        po.setNotes(order.getNotes());
        
        // Determine "Surat Jalan" display status from Delivery / Order status
        if (order.getDelivery() != null) {
            // The delivery status is upper-cased, so plain equals works on it below, and a null
            // becomes "" so it falls through to the last branch. The order status is compared
            // ignoring case instead. Checks run in order: delivery IN_TRANSIT with order COMPLETED
            // gives SELESAI_TERKIRIM, and delivery CANCELLED with order PROCESSING gives
            // SEDANG_DI_PICK_UP.
            String delivSt = order.getDelivery().getStatus() != null ? order.getDelivery().getStatus().toUpperCase() : "";
            if ("DELIVERED".equals(delivSt) || "COMPLETED".equalsIgnoreCase(order.getStatus())) {
                po.setStatus("SELESAI_TERKIRIM");
            } else if ("IN_TRANSIT".equals(delivSt)) {
                po.setStatus("DALAM_PENGIRIMAN");
            } else if ("PICKED_UP".equals(delivSt) || "PROCESSING".equalsIgnoreCase(order.getStatus())) {
                po.setStatus("SEDANG_DI_PICK_UP");
            } else if ("CANCELLED".equals(delivSt)) {
                po.setStatus("DIBATALKAN");
            } else {
                // Any other or missing delivery status means the delivery exists but has not moved
                // yet.
                po.setStatus("SURAT_JALAN_TERBIT");
            }
            
            // Without a delivery number, one is built from the order number, e.g. order "PO-7"
            // gives "SJ-PO-7".
            po.setSuratJalanNumber(order.getDelivery().getDeliveryNumber() != null ? 
                                   order.getDelivery().getDeliveryNumber() : "SJ-" + order.getOrderNumber());
            // Driver name and phone are set only when a driver is attached, otherwise they stay
            // null.
            if (order.getDelivery().getDriver() != null) {
                po.setAssignedDriverName(order.getDelivery().getDriver().getName());
                po.setAssignedDriverPhone(order.getDelivery().getDriver().getPhone());
            }
            if (order.getDelivery().getNotes() != null && !order.getDelivery().getNotes().isEmpty()) {
                po.setNotes(order.getDelivery().getNotes());
            }
        } else {
            // No scheduled delivery object yet
            if ("CONFIRMED".equalsIgnoreCase(order.getStatus()) || 
                "APPROVED".equalsIgnoreCase(order.getStatus()) ||
                (order.getNotes() != null && order.getNotes().contains("[DISETUJUI ADMIN"))) {
                // The notes marker "[DISETUJUI ADMIN" counts as approval whatever the order
                // status. Because this check comes first, a CANCELLED order whose notes carry the
                // marker still maps to CONFIRMED.
                po.setStatus("CONFIRMED");
            } else if ("SELESAI_CANVASING".equalsIgnoreCase(order.getStatus())) {
                po.setStatus("SELESAI_CANVASING");
            } else if ("PROCESSING".equalsIgnoreCase(order.getStatus()) || "PICKED_UP".equalsIgnoreCase(order.getStatus())) {
                po.setStatus("SEDANG_DI_PICK_UP");
            } else if ("DELIVERING".equalsIgnoreCase(order.getStatus()) || "SHIPPED".equalsIgnoreCase(order.getStatus())) {
                po.setStatus("DALAM_PENGIRIMAN");
                // With no delivery object, a surat jalan number is built only for the shipping and
                // finished states. All other states leave it null.
                po.setSuratJalanNumber("SJ-" + order.getOrderNumber());
            } else if ("COMPLETED".equalsIgnoreCase(order.getStatus()) || "DELIVERED".equalsIgnoreCase(order.getStatus())) {
                po.setStatus("SELESAI_TERKIRIM");
                po.setSuratJalanNumber("SJ-" + order.getOrderNumber());
            } else if ("CANCELLED".equalsIgnoreCase(order.getStatus()) || "REJECTED".equalsIgnoreCase(order.getStatus())) {
                po.setStatus("DIBATALKAN");
            } else {
                // Any other order status, including null, stays in the initial waiting state.
                po.setStatus("MENUNGGU_PERSETUJUAN");
            }
        }
        
        return po;
    }
}
